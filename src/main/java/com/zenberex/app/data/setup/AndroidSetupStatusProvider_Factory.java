/*
 * Builds AndroidSetupStatusProvider objects for Dagger from two providers, one for a Context and
 * one for a CoroutineDispatcher. The constructor and create only capture the providers, so neither
 * value is resolved until get is called.
 */
package com.zenberex.app.data.setup;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import kotlinx.coroutines.CoroutineDispatcher;

public final class AndroidSetupStatusProvider_Factory implements Factory<AndroidSetupStatusProvider> {
  private final Provider<Context> contextProvider;

  private final Provider<CoroutineDispatcher> ioProvider;

  public AndroidSetupStatusProvider_Factory(Provider<Context> contextProvider,
      Provider<CoroutineDispatcher> ioProvider) {
    this.contextProvider = contextProvider;
    this.ioProvider = ioProvider;
  }

  @Override
  public AndroidSetupStatusProvider get() {
    // Resolves the Context first and the dispatcher second, matching the constructor's parameter
    // order, and returns a new object on every call because nothing is cached here.
    return newInstance(contextProvider.get(), ioProvider.get());
  }

  public static AndroidSetupStatusProvider_Factory create(Provider<Context> contextProvider,
      Provider<CoroutineDispatcher> ioProvider) {
    return new AndroidSetupStatusProvider_Factory(contextProvider, ioProvider);
  }

  public static AndroidSetupStatusProvider newInstance(Context context, CoroutineDispatcher io) {
    return new AndroidSetupStatusProvider(context, io);
  }
}
