/*
 * Creates CallMonitorController objects. The Context, settings, recording state holder and
 * diagnostics log providers are stored at construction. Each get() pulls one value from each
 * provider and passes them to newInstance, which invokes the controller's constructor. No instance
 * is kept, so each get() yields a new controller; whether the four dependencies are shared depends
 * only on the providers.
 */
package com.zenberex.app.data.service;

import android.content.Context;

import com.zenberex.app.data.diagnostics.DiagnosticsLog;
import com.zenberex.app.domain.settings.SettingsRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class CallMonitorController_Factory implements Factory<CallMonitorController> {
  private final Provider<Context> contextProvider;

  private final Provider<SettingsRepository> settingsProvider;

  private final Provider<CallRecordingStateHolder> stateHolderProvider;

  private final Provider<DiagnosticsLog> diagnosticsProvider;

  public CallMonitorController_Factory(Provider<Context> contextProvider,
      Provider<SettingsRepository> settingsProvider,
      Provider<CallRecordingStateHolder> stateHolderProvider,
      Provider<DiagnosticsLog> diagnosticsProvider) {
    this.contextProvider = contextProvider;
    this.settingsProvider = settingsProvider;
    this.stateHolderProvider = stateHolderProvider;
    this.diagnosticsProvider = diagnosticsProvider;
  }

  @Override
  public CallMonitorController get() {
    // Arguments are fetched left to right in the constructor's parameter order. An exception from
    // any provider stops construction before the controller exists.
    return newInstance(contextProvider.get(), settingsProvider.get(), stateHolderProvider.get(), diagnosticsProvider.get());
  }

  public static CallMonitorController_Factory create(Provider<Context> contextProvider,
      Provider<SettingsRepository> settingsProvider,
      Provider<CallRecordingStateHolder> stateHolderProvider,
      Provider<DiagnosticsLog> diagnosticsProvider) {
    return new CallMonitorController_Factory(contextProvider, settingsProvider, stateHolderProvider, diagnosticsProvider);
  }

  /**
   * Lets callers that already hold the four dependencies build a controller without any providers.
   */
  public static CallMonitorController newInstance(Context context, SettingsRepository settings,
      CallRecordingStateHolder stateHolder, DiagnosticsLog diagnostics) {
    return new CallMonitorController(context, settings, stateHolder, diagnostics);
  }
}
