/*
 * Assembles RequiredSetupChecker objects for Dagger from a Context provider and a
 * SettingsRepository provider. get pulls both values and hands them to newInstance. create and the
 * constructor only capture the providers, so no dependency is resolved until an instance is
 * requested.
 */
package com.zenberex.app.data.setup;

import android.content.Context;

import com.zenberex.app.domain.settings.SettingsRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class RequiredSetupChecker_Factory implements Factory<RequiredSetupChecker> {
  private final Provider<Context> contextProvider;

  private final Provider<SettingsRepository> settingsProvider;

  public RequiredSetupChecker_Factory(Provider<Context> contextProvider,
      Provider<SettingsRepository> settingsProvider) {
    this.contextProvider = contextProvider;
    this.settingsProvider = settingsProvider;
  }

  @Override
  public RequiredSetupChecker get() {
    return newInstance(contextProvider.get(), settingsProvider.get());
  }

  public static RequiredSetupChecker_Factory create(Provider<Context> contextProvider,
      Provider<SettingsRepository> settingsProvider) {
    return new RequiredSetupChecker_Factory(contextProvider, settingsProvider);
  }

  /**
   * The settings parameter is typed as SettingsRepository, so the checker receives whatever object
   * the graph binds to that type.
   */
  public static RequiredSetupChecker newInstance(Context context, SettingsRepository settings) {
    return new RequiredSetupChecker(context, settings);
  }
}
