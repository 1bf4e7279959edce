/*
 * Builds RefreshRecordingsUseCase objects for Dagger around a RecordingsRepository provider. The
 * factory stores only the provider, so each get resolves the repository again and wraps it in a
 * new use case via newInstance.
 */
package com.zenberex.app.domain.usecase;

import com.zenberex.app.domain.repository.RecordingsRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class RefreshRecordingsUseCase_Factory implements Factory<RefreshRecordingsUseCase> {
  private final Provider<RecordingsRepository> repositoryProvider;

  public RefreshRecordingsUseCase_Factory(Provider<RecordingsRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public RefreshRecordingsUseCase get() {
    return newInstance(repositoryProvider.get());
  }

  public static RefreshRecordingsUseCase_Factory create(
      Provider<RecordingsRepository> repositoryProvider) {
    return new RefreshRecordingsUseCase_Factory(repositoryProvider);
  }

  /**
   * Accepts the repository directly, skipping the provider, and is the same construction path get
   * uses.
   */
  public static RefreshRecordingsUseCase newInstance(RecordingsRepository repository) {
    return new RefreshRecordingsUseCase(repository);
  }
}
