package com.zenberex.app.presentation.util

import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.IntentCompat
import com.zenberex.app.data.service.CallRecordingHelperService

/** Samsung's phone app, where "Auto record calls" is switched on. */
private const val SAMSUNG_DIALER = "com.samsung.android.dialer"

/** Starts [intent] as a new task; false when no activity takes it. */
private fun Context.launch(intent: Intent): Boolean =
    runCatching { startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }.isSuccess

private fun Context.appDetailsIntent() =
    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null))

/** Opens this app's "App info" page (permissions, "Allow restricted settings"). */
fun Context.openAppSettings() {
    launch(appDetailsIntent())
}

/** Opens the system accessibility settings list. */
fun Context.openAccessibilitySettings() {
    launch(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
}

/**
 * Opens the page of the app's accessibility helper (Android 12+), else the accessibility
 * settings list.
 */
fun Context.openAccessibilityDetails() {
    val helper = ComponentName(this, CallRecordingHelperService::class.java).flattenToString()
    val opened = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
        launch(Intent(Settings.ACTION_ACCESSIBILITY_DETAILS_SETTINGS).putExtra(Intent.EXTRA_COMPONENT_NAME, helper))
    if (!opened) openAccessibilitySettings()
}

/** Opens the app's notification settings, else its "App info" page. */
fun Context.openNotificationSettings() {
    val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
    if (!launch(intent)) openAppSettings()
}

/**
 * Asks to exempt the app from battery optimisation (needs REQUEST_IGNORE_BATTERY_OPTIMIZATIONS),
 * else opens the battery optimisation list.
 */
@SuppressLint("BatteryLife")
fun Context.requestBatteryOptimizationExemption() {
    val ask = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.fromParts("package", packageName, null))
    if (!launch(ask)) launch(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
}

/**
 * The settings page where "Remove permissions if app is unused" / "Pause app activity" is
 * switched off; the "App info" page where the platform has none.
 */
fun Context.unusedAppRestrictionsIntent(): Intent =
    runCatching { IntentCompat.createManageUnusedAppRestrictionsIntent(this, packageName) }
        .getOrElse { appDetailsIntent() }

/** Opens the unused-app restrictions page (see [unusedAppRestrictionsIntent]), else "App info". */
fun Context.openAutoRevokeSettings() {
    if (!launch(unusedAppRestrictionsIntent())) openAppSettings()
}

/** Opens Samsung's phone app (to turn on its call recording), else the dialer. */
fun Context.openSamsungPhoneApp() {
    val samsung = packageManager.getLaunchIntentForPackage(SAMSUNG_DIALER)
    if (samsung == null || !launch(samsung)) launch(Intent(Intent.ACTION_DIAL))
}
