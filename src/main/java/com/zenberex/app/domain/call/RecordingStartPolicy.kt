package com.zenberex.app.domain.call

/**
 * The predicates that decide when a call may be recorded and what that costs.
 *
 * Kept pure (no Context, no Build.VERSION); callers supply the facts, so this
 * file has no Android dependencies.
 */
object RecordingStartPolicy {

    /** From Android 12, a background app may not start a foreground service. */
    fun canStartForegroundService(context: StartContext, sdk: Int): Boolean =
        context != StartContext.Background || sdk < ANDROID_12

    /**
     * Whether the captured audio is expected to include the microphone. From
     * Android 11, only the reliable service and the accessibility helper can rely
     * on it.
     */
    fun microphoneExpected(context: StartContext, sdk: Int): Boolean = when (context) {
        StartContext.ReliableService, StartContext.AccessibilityHelper -> true
        // Below API 30 every context captures the microphone. From 30 on, these two never do.
        StartContext.BatteryExemption, StartContext.Background -> sdk < ANDROID_11
    }

    /** Whether the foreground-service microphone type can throw (Android 14+). */
    fun microphoneTypeThrows(sdk: Int): Boolean = sdk >= ANDROID_14

    /** Pure decision core of the recording readiness state. */
    fun readiness(
        autoRecord: Boolean,
        permissionsGranted: Boolean,
        helperBound: Boolean,
        reliableMode: Boolean,
        batteryExempt: Boolean,
        sdk: Int,
    ): RecordingReadiness {
        // The order sets which problem is reported. For Background, API 31+ gives StartBlocked,
        // API 30 gives MicrophoneAtRisk, and below 30 gives Ready.
        if (!autoRecord) return RecordingReadiness.Off
        if (!permissionsGranted) return RecordingReadiness.MissingPermissions
        // reliableMode fills the reliableServiceRunning slot, so it outranks a bound helper.
        val context = context(reliableMode, helperBound, batteryExempt)
        if (!canStartForegroundService(context, sdk)) return RecordingReadiness.StartBlocked
        if (!microphoneExpected(context, sdk)) return RecordingReadiness.MicrophoneAtRisk
        return RecordingReadiness.Ready
    }

    /**
     * Picks the start context by precedence: running reliable service, then the
     * bound helper, then battery exemption; [StartContext.Background] otherwise.
     */
    fun context(reliableServiceRunning: Boolean, helperBound: Boolean, batteryExempt: Boolean): StartContext = when {
        // The first true flag wins. A running reliable service with everything else set still
        // yields ReliableService.
        reliableServiceRunning -> StartContext.ReliableService
        helperBound -> StartContext.AccessibilityHelper
        batteryExempt -> StartContext.BatteryExemption
        else -> StartContext.Background
    }

    /**
     * API levels for Android 11, 12 and 14.
     */
    private const val ANDROID_11 = 30
    private const val ANDROID_12 = 31
    private const val ANDROID_14 = 34
}
