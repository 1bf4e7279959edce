package com.zenberex.app.data.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.ServiceCompat
import com.zenberex.app.data.backup.BackupScheduler
import com.zenberex.app.data.call.CallDetector
import com.zenberex.app.data.call.DetectionReportStore
import com.zenberex.app.data.call.TelephonyCallStateWatcher
import com.zenberex.app.data.diagnostics.DiagnosticCategory
import com.zenberex.app.data.diagnostics.DiagnosticsLog
import com.zenberex.app.data.location.CallLocationCapturer
import com.zenberex.app.data.location.CallLocationStore
import com.zenberex.app.domain.call.CallFileNameBuilder
import com.zenberex.app.domain.call.DetectionSource
import com.zenberex.app.domain.call.ServiceNotification
import com.zenberex.app.domain.call.StartContext
import com.zenberex.app.domain.location.FixAttempt
import com.zenberex.app.domain.model.AudioConfig
import com.zenberex.app.domain.model.CallDirection
import com.zenberex.app.domain.model.RecorderStartReport
import com.zenberex.app.domain.model.StartOutcome
import com.zenberex.app.domain.recorder.AudioRecorder
import com.zenberex.app.domain.recorder.AudioSourceFallback
import com.zenberex.app.domain.recorder.RecordingDestination
import com.zenberex.app.domain.repository.CallLogRepository
import com.zenberex.app.domain.repository.RecordingsRepository
import com.zenberex.app.domain.settings.SettingsRepository
import com.zenberex.app.domain.usecase.ShouldRecordCallUseCase
import dagger.hilt.android.AndroidEntryPoint
import java.time.Clock
import java.time.Instant
import java.time.LocalDateTime
import javax.inject.Inject
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Foreground service that records one call at a time. [RecordingLauncher] starts it when a call
 * starts, passes on a number resolved later and stops it when the call ends. In reliable mode it
 * stays in the foreground between calls with a quiet notification and hosts its own call-state
 * listener ([TelephonyCallStateWatcher]).
 *
 * Intents arrive on the main thread; their work suspends (repository, call log), so it runs on
 * [appScope] one intent at a time.
 */
@AndroidEntryPoint(Service::class)
class CallRecordingService : Hilt_CallRecordingService() {
    @Inject lateinit var recorder: AudioRecorder
    @Inject lateinit var repository: RecordingsRepository
    @Inject lateinit var callLog: CallLogRepository
    @Inject lateinit var settingsRepository: SettingsRepository
    @Inject lateinit var stateHolder: CallRecordingStateHolder
    @Inject lateinit var notifications: CallRecordingNotifications
    @Inject lateinit var speaker: SpeakerphoneController
    @Inject lateinit var shouldRecord: ShouldRecordCallUseCase
    @Inject lateinit var autoDelete: AutoDeleteRunner
    @Inject lateinit var diagnostics: DiagnosticsLog
    @Inject lateinit var detector: CallDetector
    @Inject lateinit var backup: BackupScheduler
    @Inject lateinit var reports: DetectionReportStore
    @Inject lateinit var clock: Clock
    @Inject lateinit var locationCapturer: CallLocationCapturer
    @Inject lateinit var locationStore: CallLocationStore
    @Inject lateinit var appScope: CoroutineScope

    /** The call being recorded. */
    private class Session(
        val callId: Long,
        val direction: CallDirection,
        var number: String?,
        val contact: String?,
        val startedAtMillis: Long,
        val name: String,
        val destination: RecordingDestination,
        val startFix: Deferred<FixAttempt>?,
    )

    private val serial = Mutex()
    private var session: Session? = null
    private var watcher: TelephonyCallStateWatcher? = null
    private var lastStartId = 0
    /** The start id of the intent whose work runs now. */
    private var workStartId = 0

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        running = true
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        lastStartId = startId
        when (intent?.action) {
            ACTION_CALL_STARTED -> callStarted(intent)
            ACTION_NUMBER -> intent.getStringExtra(EXTRA_NUMBER)?.let { number ->
                queue { session?.let { if (it.number == null) it.number = number } ?: stopIfIdle() }
            }
            ACTION_CALL_ENDED -> {
                val direction = direction(intent)
                val number = intent.getStringExtra(EXTRA_NUMBER)
                queue { finishRecording(direction, number, "call ended") }
            }
            // ACTION_MONITOR, or a restart after the process was killed.
            else -> queue { if (session == null) stopIfIdle() else enterForeground(ServiceNotification.Recording) }
        }
        return if (reliableActive) START_STICKY else START_NOT_STICKY
    }

    override fun onDestroy() {
        watcher?.disarm()
        watcher = null
        session?.let { killed ->
            // Stopped mid-call: the output is not finalised.
            session = null
            recorder.setOnErrorListener(null)
            recorder.cancel()
            speaker.restore()
            appScope.launch { runCatching { repository.discard(killed.destination) } }
            stateHolder.update { it.copy(recording = false, lastError = "Recording service stopped during the call") }
        }
        running = false
        reliableActive = false
        isRecording = false
        servedCallId = null
        super.onDestroy()
    }

    private fun callStarted(intent: Intent) {
        val callId = intent.getLongExtra(EXTRA_CALL_ID, -1L)
        val direction = direction(intent)
        val number = intent.getStringExtra(EXTRA_NUMBER)
        val source = DetectionSource.entries.find { it.name == intent.getStringExtra(EXTRA_SOURCE) }
        val startContext = StartContext.entries.find { it.name == intent.getStringExtra(EXTRA_START_CONTEXT) }
            ?: StartContext.Background
        // startForegroundService() requires startForeground() promptly, before any other work.
        val refused = enterForeground(ServiceNotification.Recording)
        if (refused != null) {
            reports.recorderStart(RecorderStartReport(clock.millis(), startContext, StartOutcome.Refused, refused))
            stateHolder.update { it.copy(lastError = "Android blocked the recorder: $refused") }
            queue { stopIfIdle() }
            return
        }
        log(DiagnosticCategory.Service, "Call #$callId start received (${source?.label ?: "?"}, ${startContext.label})")
        queue { startRecording(callId, direction, number, startContext) }
    }

    private suspend fun startRecording(callId: Long, direction: CallDirection, number: String?, startContext: StartContext) {
        if (session != null) {
            log(DiagnosticCategory.Recorder, "Call #$callId: already recording call #${session?.callId}")
            return
        }
        servedCallId = callId
        val settings = settingsRepository.settings.value
        if (settings.speakerphoneDuringRecording) speaker.enable()
        val contact = runCatching { callLog.contactName(number) }.getOrNull()
        val startedAt = clock.millis()
        val name = fileName(direction, number, contact, startedAt)
        val destination = try {
            repository.createDestination(name)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            failedStart(callId, startContext, "no destination: ${e.message}")
            return
        }
        recorder.setOnErrorListener { error ->
            log(DiagnosticCategory.Recorder, "Recorder error: ${error::class.simpleName}: ${error.message}")
            queue { session?.let { finishAfterUnexpectedStop(it.direction, it.number) } }
        }
        val result = AudioSourceFallback.start(settings.audioSourceOrder) { recorder.start(destination, AudioConfig(), it) }
        val chosen = result.chosen
        if (chosen == null) {
            recorder.setOnErrorListener(null)
            repository.discard(destination)
            failedStart(callId, startContext, result.attempts.joinToString { "${it.source.label}: ${it.error?.message}" })
            return
        }
        val startFix = if (settings.locationTracking) appScope.async { locationCapturer.capture("call start") } else null
        session = Session(callId, direction, number, contact, startedAt, name, destination, startFix)
        isRecording = true
        detector.onRecorderConfirmed(callId)
        reports.recorderStart(RecorderStartReport(clock.millis(), startContext, StartOutcome.MicrophoneFgs, chosen.label))
        stateHolder.update {
            it.copy(recording = true, direction = direction, phoneNumber = number, startedAtMillis = startedAt,
                audioSource = chosen.label, lastError = null)
        }
        log(DiagnosticCategory.Recorder, "Call #$callId recording to $name (${recorder.sessionSummary ?: chosen.label})")
    }

    private fun failedStart(callId: Long, startContext: StartContext, detail: String) {
        speaker.restore()
        servedCallId = null
        reports.recorderStart(RecorderStartReport(clock.millis(), startContext, StartOutcome.Failed, detail))
        stateHolder.update { it.copy(recording = false, lastError = "Recorder failed to start: $detail") }
        log(DiagnosticCategory.Recorder, "Call #$callId: recorder failed to start ($detail)")
        stopIfIdle()
    }

    /**
     * Stops and finalises the current recording ([reason] goes to the log), then does the
     * after-call work and stops the service unless reliable mode keeps it monitoring.
     */
    internal suspend fun finishRecording(direction: CallDirection, number: String?, reason: String) {
        val s = session ?: return stopIfIdle()
        session = null
        isRecording = false
        servedCallId = null
        val endedAt = clock.millis()
        recorder.setOnErrorListener(null)
        val stopped = recorder.stop()
        val known = number ?: s.number
        // A number that arrived after the start goes into the published name.
        val finalName = fileName(s.direction, known, s.contact, s.startedAtMillis).takeIf { it != s.name }
        val recording = finalizeRecording(stopped.isSuccess, s.destination, finalName)
        speaker.restore()
        log(DiagnosticCategory.Recorder, "Call #${s.callId} $reason: " +
            (recording?.let { "saved ${it.name}" } ?: "discarded (${stopped.exceptionOrNull()?.message ?: "publish failed"})") +
            (recorder.sessionSummary?.let { "; $it" } ?: ""))

        // The call log has the final word on direction and number once the call is over.
        val entry = runCatching { callLog.latest() }.getOrNull()?.takeIf { it.dateMillis >= s.startedAtMillis - CALL_LOG_SLACK_MS }
        val finalDirection = entry?.direction?.takeIf { it != CallDirection.Unknown }
            ?: direction.takeIf { it != CallDirection.Unknown } ?: s.direction
        val finalNumber = entry?.number?.takeIf { it.isNotBlank() } ?: known
        stateHolder.update {
            it.copy(recording = false, direction = finalDirection, phoneNumber = finalNumber,
                lastError = if (reason == "call ended") it.lastError else reason)
        }

        val settings = settingsRepository.settings.value
        if (recording != null && s.startFix != null && settings.locationTracking) {
            val endFix = appScope.async { locationCapturer.capture("call end") }
            appScope.launch {
                saveCallLocation(recording.uri, s.startedAtMillis, endedAt, finalDirection, finalNumber.orEmpty(),
                    entry?.cachedName ?: s.contact, s.startFix, endFix)
            }
        }
        runCatching { backup.afterCall() }.onFailure { log(DiagnosticCategory.Backup, "Backup not scheduled: ${it.message}") }
        appScope.launch { runCatching { autoDelete.run() } }
        stopIfIdle()
    }

    internal fun log(category: DiagnosticCategory, message: String) = diagnostics.log(category, message)

    /** Between calls: quiet monitoring in reliable mode, otherwise stop. A newer intent's work decides for itself. */
    private fun stopIfIdle() {
        if (session != null || workStartId != lastStartId) return
        val settings = settingsRepository.settings.value
        if (settings.autoRecordEnabled && settings.reliableMode && enterForeground(ServiceNotification.QuietMonitoring) == null) {
            if (watcher == null) {
                watcher = TelephonyCallStateWatcher(this, DetectionSource.ReliableService, detector)
                    .also { if (!it.arm()) log(DiagnosticCategory.Service, "Reliable mode: call-state listener not armed") }
            }
            reliableActive = true
            return
        }
        reliableActive = false
        watcher?.disarm()
        watcher = null
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        stopSelfResult(lastStartId)
    }

    /** Enters (or updates) the foreground; returns why Android refused, or null. */
    private fun enterForeground(kind: ServiceNotification): String? = try {
        val type = when {
            kind == ServiceNotification.Recording -> ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
            // No microphone type while only monitoring: Android 14+ forbids it from the background.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE -> ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
            else -> ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        }
        ServiceCompat.startForeground(this, CallRecordingNotifications.NOTIFICATION_ID, notifications.build(kind), type)
        null
    } catch (e: RuntimeException) {
        log(DiagnosticCategory.Service, "startForeground ($kind) refused: ${e::class.simpleName}: ${e.message}")
        "${e::class.simpleName}: ${e.message}"
    }

    private fun fileName(direction: CallDirection, number: String?, contact: String?, atMillis: Long): String =
        CallFileNameBuilder.build(direction, number, contact,
            LocalDateTime.ofInstant(Instant.ofEpochMilli(atMillis), clock.zone), AudioConfig.FILE_EXTENSION)

    /** Runs [block] on [appScope] after the work of earlier intents; failures are logged. */
    private fun queue(block: suspend () -> Unit) {
        val startId = lastStartId
        appScope.launch {
            serial.withLock {
                workStartId = startId
                try {
                    block()
                } catch (e: CancellationException) {
                    throw e
                } catch (t: Throwable) {
                    log(DiagnosticCategory.Service, "Recorder service error: ${t::class.simpleName}: ${t.message}")
                }
            }
        }
    }

    private fun direction(intent: Intent): CallDirection =
        CallDirection.entries.find { it.name == intent.getStringExtra(EXTRA_DIRECTION) } ?: CallDirection.Unknown

    companion object {
        private const val ACTION_CALL_STARTED = "com.zenberex.app.action.CALL_STARTED"
        private const val ACTION_NUMBER = "com.zenberex.app.action.CALL_NUMBER"
        private const val ACTION_CALL_ENDED = "com.zenberex.app.action.CALL_ENDED"
        private const val ACTION_MONITOR = "com.zenberex.app.action.MONITOR"
        private const val EXTRA_CALL_ID = "call_id"
        private const val EXTRA_DIRECTION = "direction"
        private const val EXTRA_NUMBER = "number"
        private const val EXTRA_SOURCE = "source"
        private const val EXTRA_START_CONTEXT = "start_context"

        /** A call-log row older than the recording start by more than this is another call. */
        private const val CALL_LOG_SLACK_MS = 60_000L

        @Volatile private var running = false

        /** True while the service instance exists. */
        fun isRunning(): Boolean = running

        /** True while the service monitors calls in reliable mode. */
        @Volatile var reliableActive = false
            private set

        /** The call the recorder was started for, or null. */
        @Volatile var servedCallId: Long? = null
            private set

        @Volatile var isRecording = false
            private set

        fun callStartedIntent(
            context: Context,
            callId: Long,
            direction: CallDirection,
            number: String?,
            source: DetectionSource,
            startContext: StartContext,
        ): Intent = Intent(context, CallRecordingService::class.java).setAction(ACTION_CALL_STARTED)
            .putExtra(EXTRA_CALL_ID, callId)
            .putExtra(EXTRA_DIRECTION, direction.name)
            .putExtra(EXTRA_NUMBER, number)
            .putExtra(EXTRA_SOURCE, source.name)
            .putExtra(EXTRA_START_CONTEXT, startContext.name)

        fun numberIntent(context: Context, number: String): Intent =
            Intent(context, CallRecordingService::class.java).setAction(ACTION_NUMBER).putExtra(EXTRA_NUMBER, number)

        fun callEndedIntent(context: Context, direction: CallDirection, number: String?): Intent =
            Intent(context, CallRecordingService::class.java).setAction(ACTION_CALL_ENDED)
                .putExtra(EXTRA_DIRECTION, direction.name)
                .putExtra(EXTRA_NUMBER, number)

        /** Makes the service match the reliable-mode setting: monitor, or stop when idle. */
        fun monitorIntent(context: Context): Intent =
            Intent(context, CallRecordingService::class.java).setAction(ACTION_MONITOR)

        /** A phone number for the log: all but the last two digits hidden. */
        fun mask(number: String): String = number.takeLast(2).padStart(number.length, '*')
    }
}
