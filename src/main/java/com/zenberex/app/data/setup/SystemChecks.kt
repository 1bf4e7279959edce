package com.zenberex.app.data.setup

import android.Manifest
import android.accessibilityservice.AccessibilityServiceInfo
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager
import android.view.accessibility.AccessibilityManager
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.zenberex.app.data.service.CallRecordingHelperService

internal val phonePermissions = arrayOf(
    Manifest.permission.READ_PHONE_STATE,
    Manifest.permission.READ_CALL_LOG,
)

internal val notificationPermissions: Array<String>
    get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        arrayOf(Manifest.permission.POST_NOTIFICATIONS) else emptyArray()

/** Audio-read permission for the Samsung resolver: READ_MEDIA_AUDIO on 13+, storage otherwise. */
internal val audioReadPermission: String
    get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        Manifest.permission.READ_MEDIA_AUDIO else Manifest.permission.READ_EXTERNAL_STORAGE

internal fun Context.isGranted(permission: String): Boolean =
    ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

internal fun Context.hasAll(permissions: Array<String>): Boolean = permissions.all { isGranted(it) }

/**
 * Notifications are actually VISIBLE: app-level notifications enabled AND the given
 * channel (if it exists) isn't IMPORTANCE_NONE. POST_NOTIFICATIONS ([notificationPermissions])
 * is checked separately on 13+.
 */
internal fun Context.notificationsVisible(channelId: String): Boolean {
    val nm = NotificationManagerCompat.from(this)
    if (!nm.areNotificationsEnabled()) return false
    val ch = nm.getNotificationChannelCompat(channelId) ?: return true
    return ch.importance != NotificationManagerCompat.IMPORTANCE_NONE
}

/**
 * The helper service is enabled. Prefer the helper's own running state, then fall
 * back to the OS list of enabled accessibility services.
 */
internal fun Context.isHelperAccessibilityEnabled(): Boolean {
    if (CallRecordingHelperService.isRunning()) return true
    val expected = ComponentName(this, CallRecordingHelperService::class.java)
    val a11y = getSystemService(AccessibilityManager::class.java) ?: return false
    return a11y.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)
        .any {
            it.resolveInfo.serviceInfo.packageName == expected.packageName &&
                it.resolveInfo.serviceInfo.name == expected.className
        }
}

internal fun Context.isIgnoringBatteryOptimizations(): Boolean =
    getSystemService(PowerManager::class.java)?.isIgnoringBatteryOptimizations(packageName) == true
