/*
 * Builds OnboardingViewModel instances for Dagger, holding one provider for each of the four
 * constructor arguments, including a SavedStateHandle. get() draws a value from every provider and
 * hands them to newInstance, which calls the constructor, while create() wraps a set of providers
 * in a new factory each time it is called. No state is kept besides the providers, so each get()
 * yields a new view model.
 */
package com.zenberex.app.presentation.onboarding;

import androidx.lifecycle.SavedStateHandle;

import com.zenberex.app.data.service.CallMonitorController;
import com.zenberex.app.domain.settings.SettingsRepository;
import com.zenberex.app.domain.setup.SetupCoordinator;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class OnboardingViewModel_Factory implements Factory<OnboardingViewModel> {
  private final Provider<SavedStateHandle> savedStateHandleProvider;

  private final Provider<SettingsRepository> settingsProvider;

  private final Provider<SetupCoordinator> setupProvider;

  private final Provider<CallMonitorController> monitorProvider;

  public OnboardingViewModel_Factory(Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<SettingsRepository> settingsProvider, Provider<SetupCoordinator> setupProvider,
      Provider<CallMonitorController> monitorProvider) {
    this.savedStateHandleProvider = savedStateHandleProvider;
    this.settingsProvider = settingsProvider;
    this.setupProvider = setupProvider;
    this.monitorProvider = monitorProvider;
  }

  @Override
  public OnboardingViewModel get() {
    // The SavedStateHandle is fetched anew on every call, so each view model receives whatever
    // handle the provider supplies at that moment rather than one captured when the factory was
    // built.
    return newInstance(savedStateHandleProvider.get(), settingsProvider.get(), setupProvider.get(), monitorProvider.get());
  }

  public static OnboardingViewModel_Factory create(
      Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<SettingsRepository> settingsProvider, Provider<SetupCoordinator> setupProvider,
      Provider<CallMonitorController> monitorProvider) {
    return new OnboardingViewModel_Factory(savedStateHandleProvider, settingsProvider, setupProvider, monitorProvider);
  }

  public static OnboardingViewModel newInstance(SavedStateHandle savedStateHandle,
      SettingsRepository settings, SetupCoordinator setup, CallMonitorController monitor) {
    return new OnboardingViewModel(savedStateHandle, settings, setup, monitor);
  }
}
