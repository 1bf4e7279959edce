package com.zenberex.app.data.location;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class CallLocationStore_Factory implements Factory<CallLocationStore> {
  private final Provider<Context> contextProvider;

  public CallLocationStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public CallLocationStore get() {
    return newInstance(contextProvider.get());
  }

  public static CallLocationStore_Factory create(Provider<Context> contextProvider) {
    return new CallLocationStore_Factory(contextProvider);
  }

  public static CallLocationStore newInstance(Context context) {
    return new CallLocationStore(context);
  }
}
