package com.zenberex.app.data.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.TelephonyManager
import com.zenberex.app.data.call.CallDetector
import com.zenberex.app.data.call.TelephonyCallStateWatcher
import com.zenberex.app.domain.call.DetectionSource
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

/**
 * Manifest-registered PHONE_STATE receiver. The extras carry the raw state string
 * ("RINGING" / "OFFHOOK" / "IDLE") and, when available, the incoming number.
 *
 * This only forwards the parsed state and number into [CallDetector].
 */
@AndroidEntryPoint(BroadcastReceiver::class)
class PhoneStateReceiver : Hilt_PhoneStateReceiver() {
  /**
   * Set by the Hilt-generated superclass during super.onReceive, so it must not be read before
   * that call.
   */
  @Inject lateinit var detector: CallDetector

  override fun onReceive(context: Context, intent: Intent) {
    // Runs first because it performs the injection of detector; without it the lateinit field is
    // still unset.
    super.onReceive(context, intent)
    if (intent.action != TelephonyManager.ACTION_PHONE_STATE_CHANGED) return
    // A missing or unrecognised state string drops the broadcast instead of forwarding a guess.
    val state = TelephonyCallStateWatcher.fromBroadcastExtra(intent.getStringExtra(TelephonyManager.EXTRA_STATE)) ?: return
    // May be null when the extra is absent.
    val number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER)
    detector.onPhoneState(DetectionSource.Broadcast, state, number)
  }
}
