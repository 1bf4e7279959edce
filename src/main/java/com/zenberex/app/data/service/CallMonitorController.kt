package com.zenberex.app.data.service

import android.content.Context
import androidx.core.content.ContextCompat
import com.zenberex.app.data.diagnostics.DiagnosticCategory
import com.zenberex.app.data.diagnostics.DiagnosticsLog
import com.zenberex.app.domain.settings.SettingsRepository
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Keeps the reliable-mode monitoring service in line with the settings: started in the
 * foreground when auto-record and reliable mode are both on, told to stop otherwise.
 */
@Singleton
class CallMonitorController @Inject constructor(
    @ApplicationContext private val context: Context,
    private val settings: SettingsRepository,
    private val stateHolder: CallRecordingStateHolder,
    private val diagnostics: DiagnosticsLog,
) {
    /** Reconciles the service with the settings; [reason] names the caller in the log. */
    fun sync(reason: String) {
        val want = settings.settings.value.let { it.autoRecordEnabled && it.reliableMode }
        val outcome = try {
            when {
                want && !CallRecordingService.reliableActive -> {
                    ContextCompat.startForegroundService(context, CallRecordingService.monitorIntent(context))
                    "monitoring requested"
                }
                !want && CallRecordingService.isRunning() -> {
                    context.startService(CallRecordingService.monitorIntent(context))
                    "stop requested"
                }
                else -> if (want) "already monitoring" else "off"
            }
        } catch (e: RuntimeException) {
            // IllegalStateException (background start) or SecurityException.
            "refused: ${e::class.simpleName}: ${e.message}"
        }
        stateHolder.update { it.copy(monitoring = want) }
        diagnostics.log(DiagnosticCategory.Service, "Monitor sync ($reason): $outcome")
    }
}
