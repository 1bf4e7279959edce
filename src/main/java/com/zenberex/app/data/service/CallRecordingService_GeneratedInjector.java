/*
 * Declares one method that receives a CallRecordingService to be injected.
 */
package com.zenberex.app.data.service;

public interface CallRecordingService_GeneratedInjector {
  void injectCallRecordingService(CallRecordingService callRecordingService);
}
