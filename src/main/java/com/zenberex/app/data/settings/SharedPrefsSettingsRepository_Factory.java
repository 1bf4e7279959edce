/*
 * Supplies SharedPrefsSettingsRepository objects to the Dagger graph from a Context provider. The
 * factory holds only the provider, not a repository, so each call to get resolves the Context
 * again and builds a new repository through newInstance.
 */
package com.zenberex.app.data.settings;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class SharedPrefsSettingsRepository_Factory implements Factory<SharedPrefsSettingsRepository> {
  private final Provider<Context> contextProvider;

  public SharedPrefsSettingsRepository_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public SharedPrefsSettingsRepository get() {
    return newInstance(contextProvider.get());
  }

  public static SharedPrefsSettingsRepository_Factory create(Provider<Context> contextProvider) {
    return new SharedPrefsSettingsRepository_Factory(contextProvider);
  }

  /**
   * Static path that builds the repository from a Context the caller already holds; get goes
   * through this same method.
   */
  public static SharedPrefsSettingsRepository newInstance(Context context) {
    return new SharedPrefsSettingsRepository(context);
  }
}
