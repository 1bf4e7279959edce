/*
 * Builds the diagnostics screen's state: a list of status lines assembled synchronously from
 * permissions, settings, the recording state, static service flags and the repository's scan
 * result, plus a scanning flag and the log's event stream. refreshStatus publishes a first list at
 * once, then in a coroutine loads the slower checks (unused-app restrictions, onboarding) into
 * cached fields and publishes again. It also runs an automatic scan, but only while no scan result
 * exists. rescan and restartMonitor both finish by calling refreshStatus, and reportText renders
 * the current list, or a freshly built one, followed by the log dump.
 */
package com.zenberex.app.presentation.diagnostics

import android.Manifest
import android.content.Context
import android.os.Build
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zenberex.app.data.call.DetectionReportStore
import com.zenberex.app.data.diagnostics.DiagnosticCategory
import com.zenberex.app.data.diagnostics.DiagnosticEvent
import com.zenberex.app.data.diagnostics.DiagnosticsLog
import com.zenberex.app.data.service.CallMonitorController
import com.zenberex.app.data.service.CallRecordingHelperService
import com.zenberex.app.data.service.CallRecordingNotifications
import com.zenberex.app.data.service.CallRecordingService
import com.zenberex.app.data.service.CallRecordingStateHolder
import com.zenberex.app.data.setup.RequiredSetupChecker
import com.zenberex.app.data.setup.audioReadPermission
import com.zenberex.app.data.setup.isGranted
import com.zenberex.app.data.setup.isHelperAccessibilityEnabled
import com.zenberex.app.data.setup.isIgnoringBatteryOptimizations
import com.zenberex.app.data.setup.notificationsVisible
import com.zenberex.app.domain.call.RecordingReadiness
import com.zenberex.app.domain.call.RecordingStartPolicy
import com.zenberex.app.domain.model.StartOutcome
import com.zenberex.app.domain.repository.RecordingsRepository
import com.zenberex.app.domain.settings.SettingsRepository
import com.zenberex.app.domain.setup.OnboardingState
import com.zenberex.app.domain.setup.OnboardingStore
import com.zenberex.app.domain.setup.SetupCoordinator
import com.zenberex.app.domain.setup.SetupStep
import com.zenberex.app.domain.setup.UnusedAppRestrictionsState
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class DiagnosticsViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val log: DiagnosticsLog,
    private val repository: RecordingsRepository,
    private val settings: SettingsRepository,
    private val stateHolder: CallRecordingStateHolder,
    private val monitor: CallMonitorController,
    private val setup: SetupCoordinator,
    private val onboardingStore: OnboardingStore,
    private val reports: DetectionReportStore,
    private val requiredSetup: RequiredSetupChecker,
) : ViewModel() {

    /** Events recorded by the diagnostics log. */
    val events: StateFlow<List<DiagnosticEvent>> = log.events

    /**
     * The status section, rebuilt from live sources on demand.
     */
    private val _status = MutableStateFlow<List<StatusLine>>(emptyList())
    /**
     * Stays empty until refreshStatus first runs; reportText treats an empty list as not built yet
     * and builds one on the spot.
     */
    val status: StateFlow<List<StatusLine>> = _status.asStateFlow()

    /**
     * Set while a manual rescan runs so repeated requests are ignored; it is cleared in a finally
     * block so a failed rescan cannot leave it stuck at true.
     */
    private val _scanning = MutableStateFlow(false)
    val scanning: StateFlow<Boolean> = _scanning.asStateFlow()

    // Cached results of the async checks, read when the status list is rebuilt.
    private var unusedRestrictions: UnusedAppRestrictionsState =
        UnusedAppRestrictionsState.NotAvailable

    /**
     * These defaults are what the first synchronous build shows, before any refresh coroutine has
     * filled them in.
     */
    private var onboarding = OnboardingState()

    /**
     * Formats detection timestamps in the device's locale and time zone as day, short month and
     * time to the second, with no year.
     */
    private val statusTime =
        DateTimeFormatter.ofPattern("dd MMM HH:mm:ss", Locale.getDefault()).withZone(ZoneId.systemDefault())

    /** Rebuild every status line from the live sources. */
    fun refreshStatus() {
        // Publishing first without suspending shows everything that needs no async work right
        // away; the restrictions and onboarding lines use the values cached by the previous
        // refresh, or the defaults.
        _status.value = buildStatus()
        viewModelScope.launch {
            // Any failure while reading the snapshot falls back to NotAvailable, which shows "n/a"
            // and is not flagged as a problem.
            val restrictions = runCatching { setup.snapshot().unusedAppRestrictions }
                .getOrDefault(UnusedAppRestrictionsState.NotAvailable)
            // It counts as settled either when actually disabled or when
            // the user confirmed the setup step.
            val confirmed = runCatching { requiredSetup.refresh().isDone(SetupStep.UnusedApps) }
                .getOrDefault(false)
            // Worked cases: the system reports Enabled and the user confirmed the step, so the
            // line shows "off" and is ok; Enabled without confirmation stays "ON (may
            // auto-revoke)" and is flagged; Disabled and NotAvailable pass through whether or not
            // the step was confirmed.
            unusedRestrictions = if (confirmed && restrictions == UnusedAppRestrictionsState.Enabled) {
                UnusedAppRestrictionsState.Disabled
            } else {
                restrictions
            }
            // A failed read resets to a fresh OnboardingState rather than keeping the previously
            // cached one.
            onboarding = runCatching { onboardingStore.current() }.getOrDefault(OnboardingState())
            _status.value = buildStatus()
            // Only scan automatically while no scan result exists yet.
            if (!repository.samsungScan.value.scanned) {
                // A failure here is discarded without logging, unlike a manual rescan. The list is
                // rebuilt either way, so a new scan result appears as soon as it exists.
                runCatching { repository.refresh() }
                _status.value = buildStatus()
            }
        }
    }

    /**
     * The order of the add calls is the order shown on screen and in reportText. The third
     * StatusLine argument is the ok flag, and lines where any value is acceptable pass true.
     */
    private fun buildStatus(): List<StatusLine> = buildList {
        // Each permission is labelled by the text after its last dot, so
        // "android.permission.READ_CONTACTS" becomes "READ_CONTACTS".
        permissions().forEach { (label, granted) ->
            add(StatusLine(label, if (granted) "granted" else "NOT granted", granted))
        }
        val autoStart = settings.settings.value.autoRecordEnabled
        add(StatusLine("Auto-record setting", if (autoStart) "on" else "off", autoStart))

        // Settings and recording state are read through .value as a snapshot, so later changes
        // appear only after the next rebuild.
        val recordingState = stateHolder.state.value
        val reliable = settings.settings.value.reliableMode
        val readPhoneState = context.isGranted(Manifest.permission.READ_PHONE_STATE)
        val accessibilityOn = context.isHelperAccessibilityEnabled()
        // Which detection paths are actually armed right now.
        val working = buildList {
            if (readPhoneState) add("PHONE_STATE receiver")
            if (CallRecordingHelperService.listening) add("accessibility helper")
            if (CallRecordingService.reliableActive) add("reliable-mode service")
        }
        // With auto-record off, no armed path is expected, so don't flag it.
        add(
            StatusLine(
                "Detection paths armed",
                working.ifEmpty { listOf("none") }.joinToString(),
                working.isNotEmpty() || !autoStart
            )
        )
        add(
            StatusLine(
                "Accessibility helper",
                if (accessibilityOn) "enabled" else "disabled",
                accessibilityOn
            )
        )
        add(
            StatusLine(
                "Reliable mode",
                if (reliable) "on (quiet notification)" else "off (no idle notification)",
                // Either choice is valid.
                true
            )
        )
        // The when checks the running flag first, so while the service reports not running the
        // line reads "not running" even if the recording state says recording.
        val serviceRunning = CallRecordingService.isRunning()
        add(
            StatusLine(
                "Recording service",
                when {
                    !serviceRunning -> "not running (normal while idle)"
                    recordingState.recording -> "recording"
                    else -> "running (reliable mode)"
                },
                // Idle without the service is normal.
                true
            )
        )
        // Detection attribution: which independent path saw the last call,
        // and which paths have seen any call at all.
        val detection = recordingState.detection
        // The timestamp is formatted only when a start source exists; with no source the line
        // reads "no call yet".
        add(
            StatusLine(
                "Last call start detected by",
                detection.lastStartSource?.let { "${it.label}, ${fmt(detection.lastStartAtMillis)}" }
                    ?: "no call yet",
                true
            )
        )
        add(
            StatusLine(
                "Last call end detected by",
                detection.lastEndSource?.let { "${it.label}, ${fmt(detection.lastEndAtMillis)}" }
                    ?: "no call yet",
                true
            )
        )
        // Example: two sources seen and 3 suppressed duplicates give "A, B, 3 duplicate(s)
        // ignored" (using the sources' labels). An empty set gives "none yet" and hides the
        // duplicate count.
        val seen = detection.sourcesSeen.takeIf { it.isNotEmpty() }
            ?.joinToString { it.label }
            ?.let { "$it, ${detection.duplicatesSuppressed} duplicate(s) ignored" }
            ?: "none yet"
        add(StatusLine("Detection paths seen", seen, true))
        // Recorder start: which component asked for the microphone and what it got.
        val lastStart = detection.lastRecorderStart
        // The detail is appended in parentheses only when non-null; any outcome other than
        // MicrophoneFgs marks the line as a problem.
        add(
            StatusLine(
                "Last recorder start",
                lastStart?.let {
                    "${it.outcome.label} via ${it.context.label}, ${fmt(it.atMillis)}" +
                        (it.detail?.let { d -> " ($d)" } ?: "")
                } ?: "none yet",
                // No start yet, or a microphone foreground-service start, is fine.
                lastStart == null || lastStart.outcome == StartOutcome.MicrophoneFgs
            )
        )
        // permissionsGranted needs both phone-state and record-audio grants. helperBound is true
        // if either the accessibility setting is on or the helper service reports running.
        val readiness = RecordingStartPolicy.readiness(
            autoRecord = autoStart,
            permissionsGranted = readPhoneState && context.isGranted(Manifest.permission.RECORD_AUDIO),
            helperBound = accessibilityOn || CallRecordingHelperService.isRunning(),
            reliableMode = reliable,
            batteryExempt = context.isIgnoringBatteryOptimizations(),
            sdk = Build.VERSION.SDK_INT
        )
        // Off counts as ok alongside Ready, which matches the other lines that do not flag
        // anything while auto-record is off.
        add(
            StatusLine(
                "Readiness",
                readinessText(readiness),
                readiness == RecordingReadiness.Ready || readiness == RecordingReadiness.Off
            )
        )
        // Only the CHANNEL_ACTIVE channel is checked.
        val notificationsOn = context.notificationsVisible(CallRecordingNotifications.CHANNEL_ACTIVE)
        add(
            StatusLine(
                "Notifications",
                if (notificationsOn) "on" else "off (recording still works)",
                // Recording works without visible notifications; nothing broke.
                true
            )
        )
        // Flagged only while the app is still subject to battery optimisation.
        val unrestricted = context.isIgnoringBatteryOptimizations()
        add(
            StatusLine(
                "Battery optimisation",
                if (unrestricted) "unrestricted" else "optimised (may delay detection)",
                unrestricted
            )
        )
        // Reads the value cached by the last completed refresh coroutine; only Enabled is flagged.
        add(
            StatusLine(
                "Remove permissions if unused",
                when (unusedRestrictions) {
                    UnusedAppRestrictionsState.Enabled -> "ON (may auto-revoke)"
                    UnusedAppRestrictionsState.Disabled -> "off"
                    UnusedAppRestrictionsState.NotAvailable -> "n/a"
                },
                // Auto-revoke may remove granted permissions.
                unusedRestrictions != UnusedAppRestrictionsState.Enabled
            )
        )
        val scan = repository.samsungScan.value
        // Before the first scan completes, neither scan line appears at all.
        if (scan.scanned) {
            // Missing permission is checked before the count, so a zero count caused by a missing
            // permission reports the permission. Otherwise, a total of 5 split over two match keys
            // reads like "5 (a: 3, b: 2)".
            val found = when {
                !scan.permissionGranted -> "not scanned: audio permission missing"
                scan.totalFound == 0 ->
                    "NONE found. Turn on Phone › ⋮ › Settings › Record calls › Auto record " +
                        "calls, or choose the folder in Settings"
                else -> "${scan.totalFound} (${scan.foundByMatch.entries.joinToString { "${it.key}: ${it.value}" }})"
            }
            // Ok when something was found or showing these recordings is turned off; zero found
            // while showing is on is flagged, including the missing-permission case.
            add(StatusLine("Samsung call recordings", found, scan.totalFound > 0 || !settings.settings.value.showSamsungRecordings))
            // Which folders received new audio in the past 24 hours,
            // even when nothing matched.
            add(
                StatusLine(
                    "Audio added in last 24 h (top folders)",
                    scan.recentFolders.takeIf { it.isNotEmpty() }
                        ?.joinToString { "${it.first} (${it.second})" }
                        ?: "none",
                    true
                )
            )
        }
        // Appears whenever a folder is set, even before any scan. Display priority is the scan's
        // error, then the resolved folder name, then the URI text after its last "%3A". The line
        // is ok only when there is no error.
        settings.settings.value.samsungFolderUri?.let {
            val chosen = scan.chosenFolder
            val detail = scan.chosenFolderError
            add(
                StatusLine(
                    "Chosen Samsung folder",
                    when {
                        detail != null -> detail
                        chosen != null -> chosen
                        else -> it.substringAfterLast("%3A")
                    },
                    detail == null
                )
            )
        }
        // Skipped steps are appended, e.g. "not completed, skipped: X, Y"; an empty list adds
        // nothing because of orEmpty.
        add(
            StatusLine(
                "Onboarding",
                (if (onboarding.completed) "completed" else "not completed") +
                    onboarding.snoozed.takeIf { it.isNotEmpty() }?.joinToString(prefix = ", skipped: ").orEmpty(),
                true
            )
        )
        add(
            StatusLine(
                "Device",
                "${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})",
                true
            )
        )
        add(StatusLine("App", "2.7.2 (23)", true))
    }

    private fun fmt(millis: Long) =
        statusTime.format(Instant.ofEpochMilli(millis))

    /**
     * Exhaustive over every readiness value; this text is used only by the Readiness line.
     */
    private fun readinessText(r: RecordingReadiness) = when (r) {
        RecordingReadiness.Off -> "auto-record off"
        RecordingReadiness.MissingPermissions -> "permissions missing"
        RecordingReadiness.MicrophoneAtRisk -> "microphone may be blocked: enable helper or Reliable mode"
        RecordingReadiness.StartBlocked -> "recorder start blocked: enable helper or Reliable mode"
        RecordingReadiness.Ready -> "ready"
    }

    /**
     * Five entries: audioReadPermission first, then the four fixed manifest permissions in this
     * order.
     */
    private fun permissions(): List<Pair<String, Boolean>> = buildList {
        add(audioReadPermission.substringAfterLast('.') to context.isGranted(audioReadPermission))
        listOf(
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_CONTACTS
        ).forEach { perm ->
            add(perm.substringAfterLast('.') to context.isGranted(perm))
        }
    }

    /**
     * viewModelScope dispatches immediately on the main thread, so a call from the UI sets the
     * flag before returning, and a second call is then ignored.
     */
    fun rescan() {
        if (_scanning.value) return
        viewModelScope.launch {
            _scanning.value = true
            log.log(DiagnosticCategory.Samsung, "Manual rescan requested")
            // A failed rescan is logged instead of crashing Diagnostics.
            try { repository.rescanSamsung() } catch (e: Exception) {
                // Logged as exception class and message, e.g. "Rescan failed: IOException: ...".
                log.log(DiagnosticCategory.Samsung, "Rescan failed: ${e.javaClass.simpleName}: ${e.message}")
            } finally {
                _scanning.value = false
                // Because a scan result now exists, the automatic refresh inside refreshStatus is
                // skipped after a rescan.
                refreshStatus()
            }
        }
    }

    fun restartMonitor() {
        monitor.sync("diagnostics")
        // Rebuilds right after sync returns, so the list reflects whatever the sync changed by
        // then.
        refreshStatus()
    }

    fun clearLog() = log.clear()

    /** A plain-text diagnostics report. */
    fun reportText(): String = buildString {
        // Each line is rendered as "label: value" with the ok flag left out. A fresh build here
        // does not run the async checks, so it uses the cached restriction and onboarding values.
        appendLine("Call Recorder Pro diagnostics")
        (_status.value.ifEmpty { buildStatus() }).forEach { appendLine("${it.label}: ${it.value}") }
        appendLine()
        appendLine("Events:")
        append(log.dump())
    }
}
