/*
 * Builds ObserveRecordingsUseCase objects for Dagger around a RecordingsRepository provider. The
 * repository is resolved only in get, which hands it to newInstance, so each call yields a new use
 * case bound to whatever repository the graph supplies at that moment.
 */
package com.zenberex.app.domain.usecase;

import com.zenberex.app.domain.repository.RecordingsRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ObserveRecordingsUseCase_Factory implements Factory<ObserveRecordingsUseCase> {
  private final Provider<RecordingsRepository> repositoryProvider;

  public ObserveRecordingsUseCase_Factory(Provider<RecordingsRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public ObserveRecordingsUseCase get() {
    return newInstance(repositoryProvider.get());
  }

  public static ObserveRecordingsUseCase_Factory create(
      Provider<RecordingsRepository> repositoryProvider) {
    return new ObserveRecordingsUseCase_Factory(repositoryProvider);
  }

  /**
   * Static path that wraps a repository the caller already holds; get goes through here as well.
   */
  public static ObserveRecordingsUseCase newInstance(RecordingsRepository repository) {
    return new ObserveRecordingsUseCase(repository);
  }
}
