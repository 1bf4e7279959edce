/*
 * Fills an existing CallRecordingHelperService with three dependencies: a CallMonitorController, a
 * CallDetector and a DiagnosticsLog. The constructor only keeps the providers. injectMembers later
 * asks each provider for a value and writes it into the instance through one static helper per
 * field.
 */
package com.zenberex.app.data.service;

import com.zenberex.app.data.call.CallDetector;
import com.zenberex.app.data.diagnostics.DiagnosticsLog;

import dagger.MembersInjector;
import dagger.internal.Provider;

public final class CallRecordingHelperService_MembersInjector implements MembersInjector<CallRecordingHelperService> {
  private final Provider<CallMonitorController> controllerProvider;

  private final Provider<CallDetector> detectorProvider;

  private final Provider<DiagnosticsLog> diagnosticsProvider;

  public CallRecordingHelperService_MembersInjector(
      Provider<CallMonitorController> controllerProvider, Provider<CallDetector> detectorProvider,
      Provider<DiagnosticsLog> diagnosticsProvider) {
    this.controllerProvider = controllerProvider;
    this.detectorProvider = detectorProvider;
    this.diagnosticsProvider = diagnosticsProvider;
  }

  public static MembersInjector<CallRecordingHelperService> create(
      Provider<CallMonitorController> controllerProvider, Provider<CallDetector> detectorProvider,
      Provider<DiagnosticsLog> diagnosticsProvider) {
    return new CallRecordingHelperService_MembersInjector(controllerProvider, detectorProvider, diagnosticsProvider);
  }

  /**
   * Assigns controller, then detector, then diagnostics. If a later provider throws, the earlier
   * fields stay set and the rest keep their prior values, which are null on a new instance.
   */
  @Override
  public void injectMembers(CallRecordingHelperService instance) {
    injectController(instance, controllerProvider.get());
    injectDetector(instance, detectorProvider.get());
    injectDiagnostics(instance, diagnosticsProvider.get());
  }

  /**
   * Writes the field directly, so the service's field must be reachable from this package. It can
   * also be called alone to set just that one dependency.
   */
  public static void injectController(CallRecordingHelperService instance,
      CallMonitorController controller) {
    instance.controller = controller;
  }

  public static void injectDetector(CallRecordingHelperService instance, CallDetector detector) {
    instance.detector = detector;
  }

  public static void injectDiagnostics(CallRecordingHelperService instance,
      DiagnosticsLog diagnostics) {
    instance.diagnostics = diagnostics;
  }
}
