package com.zenberex.app.data.service

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.view.accessibility.AccessibilityEvent
import com.zenberex.app.data.call.CallDetector
import com.zenberex.app.data.call.TelephonyCallStateWatcher
import com.zenberex.app.data.diagnostics.DiagnosticCategory
import com.zenberex.app.data.diagnostics.DiagnosticsLog
import com.zenberex.app.domain.call.DetectionSource
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

/**
 * The "call recording helper" accessibility service. While it is bound the app may start the
 * recorder from the background, and it reports call states to [CallDetector] as an extra
 * detection path. It consumes no accessibility events.
 */
@AndroidEntryPoint(AccessibilityService::class)
class CallRecordingHelperService : Hilt_CallRecordingHelperService() {
    @Inject lateinit var controller: CallMonitorController
    @Inject lateinit var detector: CallDetector
    @Inject lateinit var diagnostics: DiagnosticsLog

    private var watcher: TelephonyCallStateWatcher? = null

    override fun onServiceConnected() {
        super.onServiceConnected()
        running = true
        watcher = TelephonyCallStateWatcher(this, DetectionSource.AccessibilityHelper, detector)
        listening = watcher?.arm() == true
        diagnostics.log(DiagnosticCategory.Service, "Accessibility helper connected (listening: $listening)")
        controller.sync("helper")
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) = Unit

    override fun onInterrupt() = Unit

    override fun onUnbind(intent: Intent?): Boolean {
        disconnect()
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        disconnect()
        super.onDestroy()
    }

    private fun disconnect() {
        if (!running) return
        watcher?.disarm()
        watcher = null
        running = false
        listening = false
        diagnostics.log(DiagnosticCategory.Service, "Accessibility helper disconnected")
    }

    companion object {
        @Volatile private var running = false

        /** True while the helper's call-state listener is registered. */
        @Volatile var listening = false
            private set

        /** True while the system has the helper bound. */
        fun isRunning(): Boolean = running
    }
}
