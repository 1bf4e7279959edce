/*
 * Creates CallRecordingNotifications objects from a single Context provider. Each get() fetches
 * the Context anew and builds a fresh notifications object, and nothing is cached here.
 */
package com.zenberex.app.data.service;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class CallRecordingNotifications_Factory implements Factory<CallRecordingNotifications> {
  private final Provider<Context> contextProvider;

  public CallRecordingNotifications_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public CallRecordingNotifications get() {
    return newInstance(contextProvider.get());
  }

  public static CallRecordingNotifications_Factory create(Provider<Context> contextProvider) {
    return new CallRecordingNotifications_Factory(contextProvider);
  }

  /**
   * Builds one directly from a Context the caller already holds, bypassing the provider.
   */
  public static CallRecordingNotifications newInstance(Context context) {
    return new CallRecordingNotifications(context);
  }
}
