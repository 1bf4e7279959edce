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
import com.zenberex.app.data.call.TelephonyCallStateWatcher
import com.zenberex.app.domain.call.DetectionSource
import com.zenberex.app.domain.call.PhoneCallState
import com.zenberex.app.domain.model.CallDirection
import com.zenberex.app.stubs.CallLogProviderStandIn
import com.zenberex.app.stubs.ContactsProviderStandIn
import com.zenberex.app.stubs.MediaStoreStandIn
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.sin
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord

/**
 * PHONE_STATE broadcasts → PhoneStateReceiver → CallDetector → RecordingLauncher →
 * CallRecordingService → the MediaStore library, wired as in the app (see [HandWiredApp]).
 * The launcher's service intents are taken from Robolectric and delivered to the service; the
 * microphone (AudioRecord) hears a tone and fails after [failAfter] reads.
 */
@RunWith(AndroidJUnit4::class)
@Config(application = HandWiredApp::class)
class CallRecordingFlowTest {
    private val app = ApplicationProvider.getApplicationContext<HandWiredApp>()
    private val g get() = app.graph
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
        g.settings.setAutoRecordEnabled(true)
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
        fail("timed out waiting for $what\n${g.diagnostics.dump()}")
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

    private fun recordings() = runBlocking { g.repository.snapshot() }

    @Test
    fun answeredCallIsRecordedAndPublishedWithDirectionAndNumber() {
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+15550123")
        assertNull(service)
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK)
        assertTrue(CallRecordingService.isRecording)
        assertTrue(g.state.state.value.recording)
        assertEquals("+15550123", g.state.state.value.phoneNumber)
        assertTrue(shadowOf(service!!.get()).lastForegroundNotification != null)
        waitFor("audio") { reads.get() >= 12 }

        phoneState(TelephonyManager.EXTRA_STATE_IDLE)
        waitFor("the service to stop") { shadowOf(service!!.get()).isStoppedBySelf }
        val saved = recordings().single()
        assertEquals(CallDirection.Incoming, saved.direction)
        assertEquals("+15550123", saved.phoneNumber)
        assertTrue(saved.name, saved.name.startsWith("Incoming +15550123_") && saved.name.endsWith(".m4a"))
        assertFalse(g.state.state.value.recording)
    }

    @Test
    fun nothingIsRecordedWhenAutoRecordIsOff() {
        g.settings.setAutoRecordEnabled(false)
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
        g.detector.onPhoneState(DetectionSource.Broadcast, PhoneCallState.OffHook, "+15550999")
        deliverServiceIntents()
        waitFor("the service to stop") { service?.get()?.let { shadowOf(it).isStoppedBySelf } == true }

        val saved = recordings().single()
        assertEquals(CallDirection.Outgoing, saved.direction)
        assertEquals("+15550999", saved.phoneNumber)
        assertFalse(CallRecordingService.isRecording)
        assertEquals("Recording stopped unexpectedly", g.state.state.value.lastError)
    }

    @Test
    fun launcherRefusesWhenRequiredSetupIsMissing() {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        val result = g.launcher.callStarted(1, CallDirection.Incoming, "+15550123", DetectionSource.Broadcast)
        assertTrue(result.describe(), result is RecordingLauncher.StartResult.Skipped)
        assertNull(shadowOf(app).nextStartedService)
        assertTrue(g.state.state.value.lastError!!.contains("Microphone"))
    }

    @Test
    fun bootReceiverSyncsTheMonitor() {
        g.settings.setReliableMode(true)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(g.state.state.value.monitoring)
        assertTrue(g.diagnostics.events.value.any { it.message.startsWith("Monitor sync (boot)") })
        deliverServiceIntents()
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
