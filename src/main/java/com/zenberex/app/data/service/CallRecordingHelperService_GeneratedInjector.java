/*
 * Declares one method that receives a CallRecordingHelperService to be injected.
 */
package com.zenberex.app.data.service;

public interface CallRecordingHelperService_GeneratedInjector {
  void injectCallRecordingHelperService(CallRecordingHelperService callRecordingHelperService);
}
