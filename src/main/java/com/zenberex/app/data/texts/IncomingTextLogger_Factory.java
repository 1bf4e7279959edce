/*
 * Provides IncomingTextLogger objects for Dagger by combining four dependencies: a Context, a
 * TextLogStore, a SettingsRepository and a DiagnosticsLog. The providers are kept as final fields
 * and are resolved only inside get, which passes the values to newInstance in constructor order.
 * Neither this factory nor newInstance keeps the result.
 */
package com.zenberex.app.data.texts;

import android.content.Context;

import com.zenberex.app.data.diagnostics.DiagnosticsLog;
import com.zenberex.app.domain.settings.SettingsRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class IncomingTextLogger_Factory implements Factory<IncomingTextLogger> {
  private final Provider<Context> contextProvider;

  private final Provider<TextLogStore> storeProvider;

  private final Provider<SettingsRepository> settingsProvider;

  private final Provider<DiagnosticsLog> diagnosticsProvider;

  public IncomingTextLogger_Factory(Provider<Context> contextProvider,
      Provider<TextLogStore> storeProvider, Provider<SettingsRepository> settingsProvider,
      Provider<DiagnosticsLog> diagnosticsProvider) {
    this.contextProvider = contextProvider;
    this.storeProvider = storeProvider;
    this.settingsProvider = settingsProvider;
    this.diagnosticsProvider = diagnosticsProvider;
  }

  @Override
  public IncomingTextLogger get() {
    // Resolves all four providers on each call, in declaration order, before building a new
    // logger. An exception from any provider propagates, and no logger is made.
    return newInstance(contextProvider.get(), storeProvider.get(), settingsProvider.get(), diagnosticsProvider.get());
  }

  public static IncomingTextLogger_Factory create(Provider<Context> contextProvider,
      Provider<TextLogStore> storeProvider, Provider<SettingsRepository> settingsProvider,
      Provider<DiagnosticsLog> diagnosticsProvider) {
    return new IncomingTextLogger_Factory(contextProvider, storeProvider, settingsProvider, diagnosticsProvider);
  }

  /**
   * Builds the logger from concrete objects without going through providers; get uses this same
   * path.
   */
  public static IncomingTextLogger newInstance(Context context, TextLogStore store,
      SettingsRepository settings, DiagnosticsLog diagnostics) {
    return new IncomingTextLogger(context, store, settings, diagnostics);
  }
}
