package com.zenberex.app.data.texts

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import com.zenberex.app.domain.settings.SettingsRepository
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Manifest-registered SMS_RECEIVED receiver (guarded by BROADCAST_SMS, so only the system can
 * send it). When the text log is on, it hands the message to [IncomingTextLogger]; the logging
 * (contacts, file, location) runs off the main thread under [goAsync].
 */
@AndroidEntryPoint(BroadcastReceiver::class)
class IncomingSmsReceiver : Hilt_IncomingSmsReceiver() {
    @Inject lateinit var logger: IncomingTextLogger
    @Inject lateinit var settings: SettingsRepository

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        if (intent.action != Telephony.Sms.Intents.SMS_RECEIVED_ACTION) return
        if (!settings.settings.value.textLogEnabled) return
        val pending: PendingResult? = goAsync()
        scope.launch {
            try {
                logger.log(intent)
            } finally {
                pending?.finish()
            }
        }
    }

    private companion object {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }
}
