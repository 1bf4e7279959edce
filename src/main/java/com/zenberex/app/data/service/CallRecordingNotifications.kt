package com.zenberex.app.data.service

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.zenberex.app.domain.call.ServiceNotification
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Notification channels and the foreground notifications of [CallRecordingService]: one while a
 * call is recorded ([CHANNEL_ACTIVE], the channel setup checks) and a quiet one while reliable
 * mode only monitors ([CHANNEL_MONITOR]).
 */
@Singleton
class CallRecordingNotifications @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    fun createChannels() {
        NotificationManagerCompat.from(context).createNotificationChannelsCompat(listOf(
            NotificationChannelCompat.Builder(CHANNEL_ACTIVE, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName("Call recording").setShowBadge(false).build(),
            NotificationChannelCompat.Builder(CHANNEL_MONITOR, NotificationManagerCompat.IMPORTANCE_MIN)
                .setName("Call monitoring").setShowBadge(false).build(),
        ))
    }

    /** The foreground notification for [kind] ([ServiceNotification.None] gets the quiet one). */
    fun build(kind: ServiceNotification): Notification {
        val recording = kind == ServiceNotification.Recording
        val open = context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
            PendingIntent.getActivity(context, 0, it, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        }
        return NotificationCompat.Builder(context, if (recording) CHANNEL_ACTIVE else CHANNEL_MONITOR)
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setContentTitle(if (recording) "Recording call" else "Call recorder is ready")
            .setContentText(if (recording) "The call is being recorded" else "Calls are recorded when they start")
            .setContentIntent(open)
            .setOngoing(true)
            .setSilent(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setPriority(if (recording) NotificationCompat.PRIORITY_LOW else NotificationCompat.PRIORITY_MIN)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .build()
    }

    companion object {
        /** Read by setup and diagnostics (RequiredSetupChecker). */
        const val CHANNEL_ACTIVE = "call_recording_active_v2"
        const val CHANNEL_MONITOR = "call_monitoring"
        const val NOTIFICATION_ID = 4201
    }
}
