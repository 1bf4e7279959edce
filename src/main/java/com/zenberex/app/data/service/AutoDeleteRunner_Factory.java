/*
 * Creates AutoDeleteRunner objects on request. The four providers passed in are only stored. Each
 * get() asks every provider for a value and hands the results to newInstance, which calls the
 * AutoDeleteRunner constructor. Nothing is cached here, so every get() returns a new runner.
 * Whether its repository, settings, use case and clock are shared objects is decided by the
 * providers, not by this class.
 */
package com.zenberex.app.data.service;

import com.zenberex.app.domain.repository.RecordingsRepository;
import com.zenberex.app.domain.settings.SettingsRepository;
import com.zenberex.app.domain.usecase.SelectExpiredRecordingsUseCase;

import dagger.internal.Factory;
import dagger.internal.Provider;

import java.time.Clock;

public final class AutoDeleteRunner_Factory implements Factory<AutoDeleteRunner> {
  private final Provider<RecordingsRepository> repositoryProvider;

  private final Provider<SettingsRepository> settingsProvider;

  private final Provider<SelectExpiredRecordingsUseCase> selectExpiredProvider;

  private final Provider<Clock> clockProvider;

  public AutoDeleteRunner_Factory(Provider<RecordingsRepository> repositoryProvider,
      Provider<SettingsRepository> settingsProvider,
      Provider<SelectExpiredRecordingsUseCase> selectExpiredProvider,
      Provider<Clock> clockProvider) {
    this.repositoryProvider = repositoryProvider;
    this.settingsProvider = settingsProvider;
    this.selectExpiredProvider = selectExpiredProvider;
    this.clockProvider = clockProvider;
  }

  @Override
  public AutoDeleteRunner get() {
    // Providers are queried in constructor-parameter order: repository, settings,
    // expired-selection use case, then clock. If any of them throws, no runner is built.
    return newInstance(repositoryProvider.get(), settingsProvider.get(), selectExpiredProvider.get(), clockProvider.get());
  }

  public static AutoDeleteRunner_Factory create(
      Provider<RecordingsRepository> repositoryProvider,
      Provider<SettingsRepository> settingsProvider,
      Provider<SelectExpiredRecordingsUseCase> selectExpiredProvider,
      Provider<Clock> clockProvider) {
    return new AutoDeleteRunner_Factory(repositoryProvider, settingsProvider, selectExpiredProvider, clockProvider);
  }

  public static AutoDeleteRunner newInstance(RecordingsRepository repository,
      SettingsRepository settings, SelectExpiredRecordingsUseCase selectExpired, Clock clock) {
    return new AutoDeleteRunner(repository, settings, selectExpired, clock);
  }
}
