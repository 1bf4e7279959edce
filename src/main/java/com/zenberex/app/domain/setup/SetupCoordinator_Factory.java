/*
 * Produces SetupCoordinator objects for Dagger from an OnboardingStore provider and a
 * SetupStatusProvider provider. The coordinator receives whatever objects the graph binds to those
 * two types, resolved fresh on each get.
 */
package com.zenberex.app.domain.setup;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class SetupCoordinator_Factory implements Factory<SetupCoordinator> {
  private final Provider<OnboardingStore> storeProvider;

  private final Provider<SetupStatusProvider> statusProvider;

  public SetupCoordinator_Factory(Provider<OnboardingStore> storeProvider,
      Provider<SetupStatusProvider> statusProvider) {
    this.storeProvider = storeProvider;
    this.statusProvider = statusProvider;
  }

  @Override
  public SetupCoordinator get() {
    // The store is resolved before the status provider, and the coordinator receives them in that
    // same order.
    return newInstance(storeProvider.get(), statusProvider.get());
  }

  public static SetupCoordinator_Factory create(Provider<OnboardingStore> storeProvider,
      Provider<SetupStatusProvider> statusProvider) {
    return new SetupCoordinator_Factory(storeProvider, statusProvider);
  }

  public static SetupCoordinator newInstance(OnboardingStore store,
      SetupStatusProvider status) {
    return new SetupCoordinator(store, status);
  }
}
