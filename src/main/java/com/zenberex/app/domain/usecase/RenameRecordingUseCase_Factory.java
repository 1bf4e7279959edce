/*
 * Produces RenameRecordingUseCase objects for Dagger from a RecordingsRepository provider and a
 * ValidateRecordingNameUseCase provider. get resolves both and passes them to newInstance. The
 * validator comes from the graph like any other dependency, so it is built by its own factory
 * rather than inside the rename use case.
 */
package com.zenberex.app.domain.usecase;

import com.zenberex.app.domain.repository.RecordingsRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class RenameRecordingUseCase_Factory implements Factory<RenameRecordingUseCase> {
  private final Provider<RecordingsRepository> repositoryProvider;

  private final Provider<ValidateRecordingNameUseCase> validateProvider;

  public RenameRecordingUseCase_Factory(Provider<RecordingsRepository> repositoryProvider,
      Provider<ValidateRecordingNameUseCase> validateProvider) {
    this.repositoryProvider = repositoryProvider;
    this.validateProvider = validateProvider;
  }

  @Override
  public RenameRecordingUseCase get() {
    // The repository is resolved before the validator, and each call builds a new rename use case
    // from both values.
    return newInstance(repositoryProvider.get(), validateProvider.get());
  }

  public static RenameRecordingUseCase_Factory create(
      Provider<RecordingsRepository> repositoryProvider,
      Provider<ValidateRecordingNameUseCase> validateProvider) {
    return new RenameRecordingUseCase_Factory(repositoryProvider, validateProvider);
  }

  public static RenameRecordingUseCase newInstance(RecordingsRepository repository,
      ValidateRecordingNameUseCase validate) {
    return new RenameRecordingUseCase(repository, validate);
  }
}
