package com.zenberex.app.data.call

import android.Manifest
import android.content.Context
import android.os.Build
import android.telephony.PhoneStateListener
import android.telephony.TelephonyCallback
import android.telephony.TelephonyManager
import com.zenberex.app.data.setup.isGranted
import com.zenberex.app.domain.call.DetectionSource
import com.zenberex.app.domain.call.PhoneCallState

/**
 * Call-state listener that a service arms while it runs: every platform call-state callback is
 * forwarded to [CallDetector] as a report from [source]. The companion maps the PHONE_STATE
 * broadcast's state extra.
 *
 * Uses [TelephonyCallback] on Android 12+ (no number) and [PhoneStateListener] before.
 */
class TelephonyCallStateWatcher(
    private val context: Context,
    private val source: DetectionSource,
    private val detector: CallDetector,
) {
    private var registered: Any? = null

    /** Registers the listener; false when READ_PHONE_STATE is missing or registration failed. */
    fun arm(): Boolean {
        if (registered != null) return true
        if (!context.isGranted(Manifest.permission.READ_PHONE_STATE)) return false
        val telephony = context.getSystemService(TelephonyManager::class.java) ?: return false
        registered = runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val callback = object : TelephonyCallback(), TelephonyCallback.CallStateListener {
                    override fun onCallStateChanged(state: Int) = forward(state, null)
                }
                telephony.registerTelephonyCallback(context.mainExecutor, callback)
                callback
            } else {
                @Suppress("DEPRECATION")
                val listener = object : PhoneStateListener() {
                    @Deprecated("Deprecated in Java")
                    override fun onCallStateChanged(state: Int, phoneNumber: String?) = forward(state, phoneNumber)
                }
                @Suppress("DEPRECATION")
                telephony.listen(listener, PhoneStateListener.LISTEN_CALL_STATE)
                listener
            }
        }.getOrNull()
        return registered != null
    }

    /** Unregisters the listener. Idempotent. */
    fun disarm() {
        val telephony = context.getSystemService(TelephonyManager::class.java)
        val current = registered ?: return
        registered = null
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && current is TelephonyCallback) {
                telephony?.unregisterTelephonyCallback(current)
            } else {
                @Suppress("DEPRECATION")
                telephony?.listen(current as PhoneStateListener, PhoneStateListener.LISTEN_NONE)
            }
        }
    }

    private fun forward(state: Int, number: String?) {
        val mapped = fromCallState(state) ?: return
        detector.onPhoneState(source, mapped, number?.takeIf { it.isNotBlank() })
    }

    companion object {
        /** Maps [TelephonyManager.EXTRA_STATE]; null for anything unknown. */
        fun fromBroadcastExtra(extra: String?): PhoneCallState? = when (extra) {
            TelephonyManager.EXTRA_STATE_RINGING -> PhoneCallState.Ringing
            TelephonyManager.EXTRA_STATE_OFFHOOK -> PhoneCallState.OffHook
            TelephonyManager.EXTRA_STATE_IDLE -> PhoneCallState.Idle
            else -> null
        }

        /** Maps a `TelephonyManager.CALL_STATE_*` value; null for anything unknown. */
        fun fromCallState(state: Int): PhoneCallState? = when (state) {
            TelephonyManager.CALL_STATE_RINGING -> PhoneCallState.Ringing
            TelephonyManager.CALL_STATE_OFFHOOK -> PhoneCallState.OffHook
            TelephonyManager.CALL_STATE_IDLE -> PhoneCallState.Idle
            else -> null
        }
    }
}
