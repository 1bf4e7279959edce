/*
 * Creates DataStoreOnboardingStore objects for Dagger from a Context provider, resolving the
 * Context only when get runs and building a new store each time.
 */
package com.zenberex.app.data.setup;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class DataStoreOnboardingStore_Factory implements Factory<DataStoreOnboardingStore> {
  private final Provider<Context> contextProvider;

  public DataStoreOnboardingStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public DataStoreOnboardingStore get() {
    return newInstance(contextProvider.get());
  }

  public static DataStoreOnboardingStore_Factory create(Provider<Context> contextProvider) {
    return new DataStoreOnboardingStore_Factory(contextProvider);
  }

  /**
   * Builds the store from a Context supplied directly, skipping the provider; get goes through
   * this same method.
   */
  public static DataStoreOnboardingStore newInstance(Context context) {
    return new DataStoreOnboardingStore(context);
  }
}
