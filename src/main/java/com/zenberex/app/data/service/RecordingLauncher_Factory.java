/*
 * Creates RecordingLauncher objects from eight providers: Context, settings, the should-record use
 * case, the recording state holder, the detection report store, diagnostics, a Clock and
 * RequiredSetup. The providers are only stored at construction. Each get() pulls one value from
 * each provider and passes them to newInstance, which calls the launcher's constructor. Nothing is
 * cached, so every get() returns a new launcher. Six of these dependency types are also injected
 * into CallRecordingService, and whether the two receive the same objects is decided by the
 * providers.
 */
package com.zenberex.app.data.service;

import android.content.Context;

import com.zenberex.app.data.call.DetectionReportStore;
import com.zenberex.app.data.diagnostics.DiagnosticsLog;
import com.zenberex.app.domain.settings.SettingsRepository;
import com.zenberex.app.domain.setup.RequiredSetup;
import com.zenberex.app.domain.usecase.ShouldRecordCallUseCase;

import dagger.internal.Factory;
import dagger.internal.Provider;

import java.time.Clock;

public final class RecordingLauncher_Factory implements Factory<RecordingLauncher> {
  private final Provider<Context> contextProvider;

  private final Provider<SettingsRepository> settingsProvider;

  private final Provider<ShouldRecordCallUseCase> shouldRecordProvider;

  private final Provider<CallRecordingStateHolder> stateHolderProvider;

  private final Provider<DetectionReportStore> reportsProvider;

  private final Provider<DiagnosticsLog> diagnosticsProvider;

  private final Provider<Clock> clockProvider;

  private final Provider<RequiredSetup> setupProvider;

  public RecordingLauncher_Factory(Provider<Context> contextProvider,
      Provider<SettingsRepository> settingsProvider,
      Provider<ShouldRecordCallUseCase> shouldRecordProvider,
      Provider<CallRecordingStateHolder> stateHolderProvider,
      Provider<DetectionReportStore> reportsProvider,
      Provider<DiagnosticsLog> diagnosticsProvider, Provider<Clock> clockProvider,
      Provider<RequiredSetup> setupProvider) {
    this.contextProvider = contextProvider;
    this.settingsProvider = settingsProvider;
    this.shouldRecordProvider = shouldRecordProvider;
    this.stateHolderProvider = stateHolderProvider;
    this.reportsProvider = reportsProvider;
    this.diagnosticsProvider = diagnosticsProvider;
    this.clockProvider = clockProvider;
    this.setupProvider = setupProvider;
  }

  @Override
  public RecordingLauncher get() {
    // Values are fetched in constructor-parameter order, Context first and RequiredSetup last. An
    // exception from any provider means no launcher is built.
    return newInstance(contextProvider.get(), settingsProvider.get(), shouldRecordProvider.get(), stateHolderProvider.get(), reportsProvider.get(), diagnosticsProvider.get(), clockProvider.get(), setupProvider.get());
  }

  public static RecordingLauncher_Factory create(Provider<Context> contextProvider,
      Provider<SettingsRepository> settingsProvider,
      Provider<ShouldRecordCallUseCase> shouldRecordProvider,
      Provider<CallRecordingStateHolder> stateHolderProvider,
      Provider<DetectionReportStore> reportsProvider,
      Provider<DiagnosticsLog> diagnosticsProvider, Provider<Clock> clockProvider,
      Provider<RequiredSetup> setupProvider) {
    return new RecordingLauncher_Factory(contextProvider, settingsProvider, shouldRecordProvider, stateHolderProvider, reportsProvider, diagnosticsProvider, clockProvider, setupProvider);
  }

  /**
   * Takes the eight dependencies in the same order as the constructor, so callers that already
   * hold them can build a launcher without providers. Reordering the constructor's parameters
   * means updating this call and get() together.
   */
  public static RecordingLauncher newInstance(Context context, SettingsRepository settings,
      ShouldRecordCallUseCase shouldRecord, CallRecordingStateHolder stateHolder,
      DetectionReportStore reports, DiagnosticsLog diagnostics, Clock clock, RequiredSetup setup) {
    return new RecordingLauncher(context, settings, shouldRecord, stateHolder, reports, diagnostics, clock, setup);
  }
}
