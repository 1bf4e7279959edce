/*
 * Supplies an existing CallRecordingService with seventeen dependencies: the audio recorder,
 * recordings and call-log repositories, settings, recording state holder, notifications,
 * speakerphone control, the should-record and auto-delete helpers, diagnostics, call detector,
 * backup scheduler, detection report store, a Clock, location capturer and store, and a
 * CoroutineScope. The constructor only stores the providers. injectMembers later takes one value
 * from each provider and writes it straight into the matching field through one static helper per
 * field. On a new instance those fields stay null until injectMembers has run.
 */
package com.zenberex.app.data.service;

import com.zenberex.app.data.backup.BackupScheduler;
import com.zenberex.app.data.call.CallDetector;
import com.zenberex.app.data.call.DetectionReportStore;
import com.zenberex.app.data.diagnostics.DiagnosticsLog;
import com.zenberex.app.data.location.CallLocationCapturer;
import com.zenberex.app.data.location.CallLocationStore;
import com.zenberex.app.domain.recorder.AudioRecorder;
import com.zenberex.app.domain.repository.CallLogRepository;
import com.zenberex.app.domain.repository.RecordingsRepository;
import com.zenberex.app.domain.settings.SettingsRepository;
import com.zenberex.app.domain.usecase.ShouldRecordCallUseCase;

import dagger.MembersInjector;
import dagger.internal.Provider;

import java.time.Clock;

import kotlinx.coroutines.CoroutineScope;

public final class CallRecordingService_MembersInjector implements MembersInjector<CallRecordingService> {
  /**
   * All providers below are held as given and queried only in injectMembers, with one get() per
   * field on each injection.
   */
  private final Provider<AudioRecorder> recorderProvider;

  private final Provider<RecordingsRepository> repositoryProvider;

  private final Provider<CallLogRepository> callLogProvider;

  private final Provider<SettingsRepository> settingsRepositoryProvider;

  private final Provider<CallRecordingStateHolder> stateHolderProvider;

  private final Provider<CallRecordingNotifications> notificationsProvider;

  private final Provider<SpeakerphoneController> speakerProvider;

  private final Provider<ShouldRecordCallUseCase> shouldRecordProvider;

  private final Provider<AutoDeleteRunner> autoDeleteProvider;

  private final Provider<DiagnosticsLog> diagnosticsProvider;

  private final Provider<CallDetector> detectorProvider;

  private final Provider<BackupScheduler> backupProvider;

  private final Provider<DetectionReportStore> reportsProvider;

  private final Provider<Clock> clockProvider;

  private final Provider<CallLocationCapturer> locationCapturerProvider;

  private final Provider<CallLocationStore> locationStoreProvider;

  private final Provider<CoroutineScope> appScopeProvider;

  /**
   * Stores references only. No provider is called here, so no dependency is created before
   * injectMembers runs.
   */
  public CallRecordingService_MembersInjector(Provider<AudioRecorder> recorderProvider,
      Provider<RecordingsRepository> repositoryProvider,
      Provider<CallLogRepository> callLogProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<CallRecordingStateHolder> stateHolderProvider,
      Provider<CallRecordingNotifications> notificationsProvider,
      Provider<SpeakerphoneController> speakerProvider,
      Provider<ShouldRecordCallUseCase> shouldRecordProvider,
      Provider<AutoDeleteRunner> autoDeleteProvider,
      Provider<DiagnosticsLog> diagnosticsProvider, Provider<CallDetector> detectorProvider,
      Provider<BackupScheduler> backupProvider, Provider<DetectionReportStore> reportsProvider,
      Provider<Clock> clockProvider, Provider<CallLocationCapturer> locationCapturerProvider,
      Provider<CallLocationStore> locationStoreProvider,
      Provider<CoroutineScope> appScopeProvider) {
    this.recorderProvider = recorderProvider;
    this.repositoryProvider = repositoryProvider;
    this.callLogProvider = callLogProvider;
    this.settingsRepositoryProvider = settingsRepositoryProvider;
    this.stateHolderProvider = stateHolderProvider;
    this.notificationsProvider = notificationsProvider;
    this.speakerProvider = speakerProvider;
    this.shouldRecordProvider = shouldRecordProvider;
    this.autoDeleteProvider = autoDeleteProvider;
    this.diagnosticsProvider = diagnosticsProvider;
    this.detectorProvider = detectorProvider;
    this.backupProvider = backupProvider;
    this.reportsProvider = reportsProvider;
    this.clockProvider = clockProvider;
    this.locationCapturerProvider = locationCapturerProvider;
    this.locationStoreProvider = locationStoreProvider;
    this.appScopeProvider = appScopeProvider;
  }

  /**
   * Returns the injector under the MembersInjector interface and forwards all seventeen providers
   * by position. A new dependency therefore needs a new parameter in the same place in both this
   * list and the constructor's.
   */
  public static MembersInjector<CallRecordingService> create(
      Provider<AudioRecorder> recorderProvider, Provider<RecordingsRepository> repositoryProvider,
      Provider<CallLogRepository> callLogProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<CallRecordingStateHolder> stateHolderProvider,
      Provider<CallRecordingNotifications> notificationsProvider,
      Provider<SpeakerphoneController> speakerProvider,
      Provider<ShouldRecordCallUseCase> shouldRecordProvider,
      Provider<AutoDeleteRunner> autoDeleteProvider,
      Provider<DiagnosticsLog> diagnosticsProvider, Provider<CallDetector> detectorProvider,
      Provider<BackupScheduler> backupProvider, Provider<DetectionReportStore> reportsProvider,
      Provider<Clock> clockProvider, Provider<CallLocationCapturer> locationCapturerProvider,
      Provider<CallLocationStore> locationStoreProvider,
      Provider<CoroutineScope> appScopeProvider) {
    return new CallRecordingService_MembersInjector(recorderProvider, repositoryProvider, callLogProvider, settingsRepositoryProvider, stateHolderProvider, notificationsProvider, speakerProvider, shouldRecordProvider, autoDeleteProvider, diagnosticsProvider, detectorProvider, backupProvider, reportsProvider, clockProvider, locationCapturerProvider, locationStoreProvider, appScopeProvider);
  }

  /**
   * Resolves and assigns the fields in the fixed order below, recorder first and appScope last,
   * with no rollback. For example, if the ninth provider (autoDelete) throws, recorder through
   * shouldRecord are already set, while autoDelete through appScope keep their previous values,
   * which are null on a new instance. A second call overwrites every field with whatever the
   * providers return at that time.
   */
  @Override
  public void injectMembers(CallRecordingService instance) {
    injectRecorder(instance, recorderProvider.get());
    injectRepository(instance, repositoryProvider.get());
    injectCallLog(instance, callLogProvider.get());
    injectSettingsRepository(instance, settingsRepositoryProvider.get());
    injectStateHolder(instance, stateHolderProvider.get());
    injectNotifications(instance, notificationsProvider.get());
    injectSpeaker(instance, speakerProvider.get());
    injectShouldRecord(instance, shouldRecordProvider.get());
    injectAutoDelete(instance, autoDeleteProvider.get());
    injectDiagnostics(instance, diagnosticsProvider.get());
    injectDetector(instance, detectorProvider.get());
    injectBackup(instance, backupProvider.get());
    injectReports(instance, reportsProvider.get());
    injectClock(instance, clockProvider.get());
    injectLocationCapturer(instance, locationCapturerProvider.get());
    injectLocationStore(instance, locationStoreProvider.get());
    injectAppScope(instance, appScopeProvider.get());
  }

  /**
   * Each static helper below writes one field directly, so the matching CallRecordingService field
   * has to be visible within this package. A helper can also be called on its own to set or
   * replace just that dependency.
   */
  public static void injectRecorder(CallRecordingService instance, AudioRecorder recorder) {
    instance.recorder = recorder;
  }

  public static void injectRepository(CallRecordingService instance,
      RecordingsRepository repository) {
    instance.repository = repository;
  }

  public static void injectCallLog(CallRecordingService instance, CallLogRepository callLog) {
    instance.callLog = callLog;
  }

  public static void injectSettingsRepository(CallRecordingService instance,
      SettingsRepository settingsRepository) {
    instance.settingsRepository = settingsRepository;
  }

  public static void injectStateHolder(CallRecordingService instance,
      CallRecordingStateHolder stateHolder) {
    // CallMonitorController and RecordingLauncher take the same CallRecordingStateHolder type.
    // CallRecordingStateHolder_Factory builds a new holder on every get(), so all three see one
    // shared holder only if its binding supplies a single instance.
    instance.stateHolder = stateHolder;
  }

  public static void injectNotifications(CallRecordingService instance,
      CallRecordingNotifications notifications) {
    instance.notifications = notifications;
  }

  public static void injectSpeaker(CallRecordingService instance,
      SpeakerphoneController speaker) {
    instance.speaker = speaker;
  }

  public static void injectShouldRecord(CallRecordingService instance,
      ShouldRecordCallUseCase shouldRecord) {
    instance.shouldRecord = shouldRecord;
  }

  /**
   * AutoDeleteRunner_Factory builds a new runner on each get(), so unless that binding supplies a
   * single instance, every injected service receives its own runner.
   */
  public static void injectAutoDelete(CallRecordingService instance, AutoDeleteRunner autoDelete) {
    instance.autoDelete = autoDelete;
  }

  public static void injectDiagnostics(CallRecordingService instance, DiagnosticsLog diagnostics) {
    instance.diagnostics = diagnostics;
  }

  /**
   * CallRecordingHelperService receives a CallDetector the same way. Whether both services get the
   * same object depends on how the detector is provided.
   */
  public static void injectDetector(CallRecordingService instance, CallDetector detector) {
    instance.detector = detector;
  }

  public static void injectBackup(CallRecordingService instance, BackupScheduler backup) {
    instance.backup = backup;
  }

  public static void injectReports(CallRecordingService instance, DetectionReportStore reports) {
    instance.reports = reports;
  }

  /**
   * Whatever Clock is supplied is what the service's clock field holds. With Clock.fixed, every
   * reading through that field returns the same instant.
   */
  public static void injectClock(CallRecordingService instance, Clock clock) {
    instance.clock = clock;
  }

  public static void injectLocationCapturer(CallRecordingService instance,
      CallLocationCapturer locationCapturer) {
    instance.locationCapturer = locationCapturer;
  }

  public static void injectLocationStore(CallRecordingService instance,
      CallLocationStore locationStore) {
    instance.locationStore = locationStore;
  }

  /**
   * The scope object is set exactly as supplied; this class neither creates nor cancels it.
   */
  public static void injectAppScope(CallRecordingService instance, CoroutineScope appScope) {
    instance.appScope = appScope;
  }
}
