package com.zenberex.app.data.diagnostics;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import java.time.Clock;

public final class DiagnosticsLog_Factory implements Factory<DiagnosticsLog> {
  private final Provider<Context> contextProvider;

  private final Provider<Clock> clockProvider;

  public DiagnosticsLog_Factory(Provider<Context> contextProvider,
      Provider<Clock> clockProvider) {
    this.contextProvider = contextProvider;
    this.clockProvider = clockProvider;
  }

  @Override
  public DiagnosticsLog get() {
    return newInstance(contextProvider.get(), clockProvider.get());
  }

  public static DiagnosticsLog_Factory create(Provider<Context> contextProvider,
      Provider<Clock> clockProvider) {
    return new DiagnosticsLog_Factory(contextProvider, clockProvider);
  }

  public static DiagnosticsLog newInstance(Context context, Clock clock) {
    return new DiagnosticsLog(context, clock);
  }
}
