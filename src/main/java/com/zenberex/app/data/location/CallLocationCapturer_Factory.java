package com.zenberex.app.data.location;

import android.content.Context;

import com.zenberex.app.data.diagnostics.DiagnosticsLog;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class CallLocationCapturer_Factory implements Factory<CallLocationCapturer> {
  private final Provider<Context> contextProvider;

  private final Provider<DiagnosticsLog> diagnosticsProvider;

  public CallLocationCapturer_Factory(Provider<Context> contextProvider,
      Provider<DiagnosticsLog> diagnosticsProvider) {
    this.contextProvider = contextProvider;
    this.diagnosticsProvider = diagnosticsProvider;
  }

  @Override
  public CallLocationCapturer get() {
    return newInstance(contextProvider.get(), diagnosticsProvider.get());
  }

  public static CallLocationCapturer_Factory create(Provider<Context> contextProvider,
      Provider<DiagnosticsLog> diagnosticsProvider) {
    return new CallLocationCapturer_Factory(contextProvider, diagnosticsProvider);
  }

  public static CallLocationCapturer newInstance(Context context, DiagnosticsLog diagnostics) {
    return new CallLocationCapturer(context, diagnostics);
  }
}
