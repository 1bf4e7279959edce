package com.zenberex.app.data.service

import android.Manifest
import android.content.Intent
import android.media.AudioRecord
import android.os.Looper
import android.provider.CallLog
import android.provider.ContactsContract
import android.provider.MediaStore
import android.telephony.TelephonyManager
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zenberex.app.CallRecorderApp
import com.zenberex.app.data.call.TelephonyCallStateWatcher
import com.zenberex.app.data.calllog.AndroidCallLogRepository
import com.zenberex.app.data.diagnostics.DiagnosticsLog
import com.zenberex.app.data.repository.MediaStoreRecordingsRepository
import com.zenberex.app.data.settings.SharedPrefsSettingsRepository
import com.zenberex.app.domain.call.PhoneCallState
import com.zenberex.app.domain.model.CallDirection
import com.zenberex.app.stubs.CallLogProviderStandIn
import com.zenberex.app.stubs.ContactsProviderStandIn
import com.zenberex.app.stubs.MediaStoreStandIn
import java.time.Clock
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.sin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAudioRecord

/**
 * PHONE_STATE broadcasts → PhoneStateReceiver → CallDetector → RecordingLauncher →
 * CallRecordingService → the MediaStore library, joined by the app's own Hilt graph
 * (CallRecorderApp). The launcher's service intents are taken from Robolectric and delivered to
 * the service; the microphone (AudioRecord) hears a tone and fails after [failAfter] reads.
 * Settings are written, and the log and library read, through instances of their own over the
 * same preferences, files and providers as the app's.
 */
@RunWith(AndroidJUnit4::class)
class CallRecordingFlowTest {
    private val app = ApplicationProvider.getApplicationContext<CallRecorderApp>()
    private val settings = SharedPrefsSettingsRepository(app)
    private val state get() = service!!.get().stateHolder.state.value
    private var service: ServiceController<CallRecordingService>? = null
    private var startId = 0
    private val reads = AtomicInteger()
    @Volatile private var failAfter = Int.MAX_VALUE
    private val microphone = object : ShadowAudioRecord.AudioRecordSource {
        override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
            Thread.sleep(2)
            if (reads.incrementAndGet() > failAfter) return AudioRecord.ERROR_INVALID_OPERATION
            for (i in 0 until size) data[offset + i] = (8000 * sin(i * 0.0626)).toInt().toShort()
            return size
        }
    }

    @Before
    fun setUp() {
        Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY)
        Robolectric.setupContentProvider(CallLogProviderStandIn::class.java, CallLog.AUTHORITY)
        Robolectric.setupContentProvider(ContactsProviderStandIn::class.java, ContactsContract.AUTHORITY)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CALL_LOG)
        settings.setAutoRecordEnabled(true)
        ShadowAudioRecord.setSource(microphone)
    }

    @After
    fun tearDown() {
        service?.destroy()
        ShadowAudioRecord.clearSource()
    }

    private fun waitFor(what: String, condition: () -> Boolean) {
        repeat(250) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        fail("timed out waiting for $what\n${diagnostics().dump()}")
    }

    private fun phoneState(state: String, number: String? = null) {
        app.sendBroadcast(Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
            .putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number))
        shadowOf(Looper.getMainLooper()).idle()
        deliverServiceIntents()
    }

    /** Hands what the app started (startForegroundService / startService) to the service. */
    private fun deliverServiceIntents() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            val controller = service ?: Robolectric.buildService(CallRecordingService::class.java, intent).create()
                .also { service = it }
            controller.withIntent(intent).startCommand(0, ++startId)
        }
    }

    private fun diagnostics() = DiagnosticsLog(app, Clock.systemUTC())

    private fun recordings() = runBlocking {
        MediaStoreRecordingsRepository(app, Dispatchers.Unconfined, AndroidCallLogRepository(app), diagnostics(), settings).snapshot()
    }

    @Test
    fun answeredCallIsRecordedAndPublishedWithDirectionAndNumber() {
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+15550123")
        assertNull(service)
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK)
        waitFor("the recording to start") { CallRecordingService.isRecording }
        assertTrue(state.recording)
        assertEquals("+15550123", state.phoneNumber)
        assertTrue(shadowOf(service!!.get()).lastForegroundNotification != null)
        waitFor("audio") { reads.get() >= 12 }

        phoneState(TelephonyManager.EXTRA_STATE_IDLE)
        waitFor("the service to stop") { shadowOf(service!!.get()).isStoppedBySelf }
        val saved = recordings().single()
        assertEquals(CallDirection.Incoming, saved.direction)
        assertEquals("+15550123", saved.phoneNumber)
        assertTrue(saved.name, saved.name.startsWith("Incoming +15550123_") && saved.name.endsWith(".m4a"))
        assertFalse(state.recording)
    }

    @Test
    fun nothingIsRecordedWhenAutoRecordIsOff() {
        settings.setAutoRecordEnabled(false)
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+15550123")
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK)
        phoneState(TelephonyManager.EXTRA_STATE_IDLE)
        assertNull(service)
        assertTrue(recordings().isEmpty())
    }

    @Test
    fun missedCallRecordsNothing() {
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+15550123")
        phoneState(TelephonyManager.EXTRA_STATE_IDLE)
        assertNull(service)
        assertTrue(recordings().isEmpty())
    }

    @Test
    fun unexpectedRecorderErrorFinishesAndPublishes() {
        failAfter = 12 // the microphone fails while the call goes on
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK) // outgoing call, number not known yet
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, "+15550999") // ... and its number arrives
        waitFor("the service to stop") { service?.get()?.let { shadowOf(it).isStoppedBySelf } == true }

        val saved = recordings().single()
        assertEquals(CallDirection.Outgoing, saved.direction)
        assertEquals("+15550999", saved.phoneNumber)
        assertFalse(CallRecordingService.isRecording)
        assertEquals("Recording stopped unexpectedly", state.lastError)
    }

    @Test
    fun launcherRefusesWhenRequiredSetupIsMissing() {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+15550123")
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK)
        assertNull(service)
        assertTrue(diagnostics().events.value.any { it.message.startsWith("Call gate (Incoming") && it.message.contains("Microphone") })
    }

    @Test
    fun bootReceiverSyncsTheMonitor() {
        settings.setReliableMode(true)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(diagnostics().events.value.any { it.message.startsWith("Monitor sync (boot)") })
        deliverServiceIntents()
        assertTrue(state.monitoring)
        assertTrue(CallRecordingService.reliableActive)
        assertFalse(shadowOf(service!!.get()).isStoppedBySelf)
    }

    @Test
    fun broadcastExtrasMapToCallStates() {
        assertEquals(PhoneCallState.Ringing, TelephonyCallStateWatcher.fromBroadcastExtra(TelephonyManager.EXTRA_STATE_RINGING))
        assertEquals(PhoneCallState.OffHook, TelephonyCallStateWatcher.fromBroadcastExtra(TelephonyManager.EXTRA_STATE_OFFHOOK))
        assertEquals(PhoneCallState.Idle, TelephonyCallStateWatcher.fromBroadcastExtra(TelephonyManager.EXTRA_STATE_IDLE))
        assertNull(TelephonyCallStateWatcher.fromBroadcastExtra("BUSY"))
    }
}
