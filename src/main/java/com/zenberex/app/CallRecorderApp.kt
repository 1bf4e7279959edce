package com.zenberex.app

import android.app.Application
import com.zenberex.app.data.diagnostics.DiagnosticCategory
import com.zenberex.app.data.diagnostics.DiagnosticsLog
import com.zenberex.app.data.service.AutoDeleteRunner
import com.zenberex.app.data.service.CallRecordingNotifications
import dagger.hilt.android.HiltAndroidApp
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Runs first so that anything thrown while creating channels or starting auto-delete is already
 * recorded.
 */
@HiltAndroidApp(Application::class)
class CallRecorderApp : Hilt_CallRecorderApp() {

    @Inject lateinit var autoDelete: AutoDeleteRunner
    @Inject lateinit var notifications: CallRecordingNotifications
    @Inject lateinit var diagnostics: DiagnosticsLog
    @Inject lateinit var appScope: CoroutineScope

    override fun onCreate() {
        super.onCreate()
        installCrashLogger()
        notifications.createChannels()
        // Fire-and-forget auto-delete run; failures are ignored.
        appScope.launch { runCatching { autoDelete.run() } }
    }

    /**
     * App-wide uncaught-exception logger. Records which thread/operation failed into
     * the diagnostics store, then defers to the previously installed handler.
     */
    private fun installCrashLogger() {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            runCatching {
                // Only the topmost frame from the app's own packages is reported, skipping
                // platform and library frames. If none exists, the location suffix is empty.
                val top = error.stackTrace
                    .firstOrNull { it.className.startsWith("com.zenberex") }
                val where = top?.let { " at ${it.className.substringAfterLast('.')}.${it.methodName}:${it.lineNumber}" } ?: ""
                // Synchronously: the handler below may end the process right away,
                // so this must be persisted before delegating.
                diagnostics.logBlocking(
                    DiagnosticCategory.Service,
                    "CRASH on ${thread.name}: ${error.javaClass.simpleName}: ${error.message}$where",
                )
            }
            // Always reached, because runCatching above swallows any logging failure. The
            // platform's own crash handling therefore still runs.
            previous?.uncaughtException(thread, error)
        }
    }
}
