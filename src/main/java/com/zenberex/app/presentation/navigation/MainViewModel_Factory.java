/*
 * Builds MainViewModel instances for Dagger from four providers held as fields. get() pulls one
 * value from each provider and passes them to newInstance, which calls the constructor directly,
 * while create() only wraps the providers in a new factory. The factory keeps no state besides the
 * providers, so every get() call builds a separate view model; whether the dependencies inside it
 * are shared depends on how each Provider is bound.
 */
package com.zenberex.app.presentation.navigation;

import com.zenberex.app.data.service.CallRecordingStateHolder;
import com.zenberex.app.data.setup.RequiredSetupChecker;
import com.zenberex.app.domain.settings.SettingsRepository;
import com.zenberex.app.domain.setup.SetupCoordinator;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class MainViewModel_Factory implements Factory<MainViewModel> {
  private final Provider<SettingsRepository> settingsRepositoryProvider;

  private final Provider<CallRecordingStateHolder> stateHolderProvider;

  private final Provider<SetupCoordinator> setupProvider;

  private final Provider<RequiredSetupChecker> requiredSetupProvider;

  public MainViewModel_Factory(Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<CallRecordingStateHolder> stateHolderProvider,
      Provider<SetupCoordinator> setupProvider,
      Provider<RequiredSetupChecker> requiredSetupProvider) {
    this.settingsRepositoryProvider = settingsRepositoryProvider;
    this.stateHolderProvider = stateHolderProvider;
    this.setupProvider = setupProvider;
    this.requiredSetupProvider = requiredSetupProvider;
  }

  @Override
  public MainViewModel get() {
    // Each provider is asked exactly once per call, in constructor order, and if any provider
    // throws, no view model is built and the exception leaves get().
    return newInstance(settingsRepositoryProvider.get(), stateHolderProvider.get(), setupProvider.get(), requiredSetupProvider.get());
  }

  public static MainViewModel_Factory create(
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<CallRecordingStateHolder> stateHolderProvider,
      Provider<SetupCoordinator> setupProvider,
      Provider<RequiredSetupChecker> requiredSetupProvider) {
    return new MainViewModel_Factory(settingsRepositoryProvider, stateHolderProvider, setupProvider, requiredSetupProvider);
  }

  public static MainViewModel newInstance(SettingsRepository settingsRepository,
      CallRecordingStateHolder stateHolder, SetupCoordinator setup,
      RequiredSetupChecker requiredSetup) {
    return new MainViewModel(settingsRepository, stateHolder, setup, requiredSetup);
  }
}
