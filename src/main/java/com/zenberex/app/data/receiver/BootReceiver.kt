package com.zenberex.app.data.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.zenberex.app.data.service.CallMonitorController
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

/** Re-arms reliable-mode monitoring after a reboot. */
@AndroidEntryPoint(BroadcastReceiver::class)
class BootReceiver : Hilt_BootReceiver() {
  @Inject lateinit var controller: CallMonitorController

  override fun onReceive(context: Context, intent: Intent) {
    super.onReceive(context, intent)
    if (intent.action == Intent.ACTION_BOOT_COMPLETED) controller.sync("boot")
  }
}
