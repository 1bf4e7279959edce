package com.zenberex.app.data.service

import android.app.Application
import android.content.Intent
import android.media.AudioRecord
import android.os.Looper
import android.telephony.TelephonyManager
import com.zenberex.app.data.diagnostics.DiagnosticsLog
import java.time.Clock
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.sin
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAudioRecord

/**
 * What the phone does around the app's calls in a test: PHONE_STATE broadcasts, the service
 * intents the app started (startForegroundService / startService) handed to CallRecordingService,
 * and a microphone (AudioRecord) that hears a tone and fails after [failAfter] reads.
 */
class RecordingServiceDriver(private val app: Application) {
    var service: ServiceController<CallRecordingService>? = null
        private set
    private var startId = 0
    val reads = AtomicInteger()
    @Volatile var failAfter = Int.MAX_VALUE

    fun toneMicrophone() = ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
        override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
            Thread.sleep(2)
            if (reads.incrementAndGet() > failAfter) return AudioRecord.ERROR_INVALID_OPERATION
            for (i in 0 until size) data[offset + i] = (8000 * sin(i * 0.0626)).toInt().toShort()
            return size
        }
    })

    /** [deliver] false: the service intents wait for the next delivery. */
    fun phoneState(state: String, number: String? = null, deliver: Boolean = true) {
        app.sendBroadcast(Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
            .putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number))
        if (deliver) deliverServiceIntents()
    }

    fun deliverServiceIntents() {
        shadowOf(Looper.getMainLooper()).idle()
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            val controller = service ?: Robolectric.buildService(CallRecordingService::class.java, intent).create()
                .also { service = it }
            controller.withIntent(intent).startCommand(0, ++startId)
        }
    }

    fun waitFor(what: String, condition: () -> Boolean) {
        repeat(250) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        fail("timed out waiting for $what\n${DiagnosticsLog(app, Clock.systemUTC()).dump()}")
    }

    fun release() {
        service?.destroy()
        ShadowAudioRecord.clearSource()
    }
}
