package com.zenberex.app.data.repository;

import android.content.Context;

import com.zenberex.app.data.diagnostics.DiagnosticsLog;
import com.zenberex.app.domain.repository.CallLogRepository;
import com.zenberex.app.domain.settings.SettingsRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

import kotlinx.coroutines.CoroutineDispatcher;

public final class MediaStoreRecordingsRepository_Factory implements Factory<MediaStoreRecordingsRepository> {
  private final Provider<Context> contextProvider;

  private final Provider<CoroutineDispatcher> ioProvider;

  private final Provider<CallLogRepository> callLogProvider;

  private final Provider<DiagnosticsLog> diagnosticsProvider;

  private final Provider<SettingsRepository> settingsProvider;

  public MediaStoreRecordingsRepository_Factory(Provider<Context> contextProvider,
      Provider<CoroutineDispatcher> ioProvider, Provider<CallLogRepository> callLogProvider,
      Provider<DiagnosticsLog> diagnosticsProvider, Provider<SettingsRepository> settingsProvider) {
    this.contextProvider = contextProvider;
    this.ioProvider = ioProvider;
    this.callLogProvider = callLogProvider;
    this.diagnosticsProvider = diagnosticsProvider;
    this.settingsProvider = settingsProvider;
  }

  @Override
  public MediaStoreRecordingsRepository get() {
    return newInstance(contextProvider.get(), ioProvider.get(), callLogProvider.get(), diagnosticsProvider.get(), settingsProvider.get());
  }

  public static MediaStoreRecordingsRepository_Factory create(Provider<Context> contextProvider,
      Provider<CoroutineDispatcher> ioProvider, Provider<CallLogRepository> callLogProvider,
      Provider<DiagnosticsLog> diagnosticsProvider, Provider<SettingsRepository> settingsProvider) {
    return new MediaStoreRecordingsRepository_Factory(contextProvider, ioProvider, callLogProvider, diagnosticsProvider, settingsProvider);
  }

  public static MediaStoreRecordingsRepository newInstance(Context context,
      CoroutineDispatcher io, CallLogRepository callLog, DiagnosticsLog diagnostics,
      SettingsRepository settings) {
    return new MediaStoreRecordingsRepository(context, io, callLog, diagnostics, settings);
  }
}
