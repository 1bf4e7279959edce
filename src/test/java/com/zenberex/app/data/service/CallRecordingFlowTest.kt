package com.zenberex.app.data.service

import android.Manifest
import android.content.Intent
import android.os.Looper
import android.provider.CallLog
import android.provider.ContactsContract
import android.telephony.TelephonyManager
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zenberex.app.CallRecorderApp
import com.zenberex.app.data.call.TelephonyCallStateWatcher
import com.zenberex.app.data.calllog.AndroidCallLogRepository
import com.zenberex.app.data.diagnostics.DiagnosticsLog
import com.zenberex.app.data.location.CallLocationStore
import com.zenberex.app.data.location.setPhonePosition
import com.zenberex.app.data.repository.MediaStoreRecordingsRepository
import com.zenberex.app.data.settings.SharedPrefsSettingsRepository
import com.zenberex.app.domain.call.PhoneCallState
import com.zenberex.app.domain.location.CallLocation
import com.zenberex.app.domain.location.CallPoint
import com.zenberex.app.domain.location.LocationClass
import com.zenberex.app.domain.location.UnavailableReason
import com.zenberex.app.domain.model.CallDirection
import com.zenberex.app.stubs.CallLogProviderStandIn
import com.zenberex.app.stubs.ContactsProviderStandIn
import com.zenberex.app.stubs.MediaStoreStandIn
import java.time.Clock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * PHONE_STATE broadcasts → PhoneStateReceiver → CallDetector → RecordingLauncher →
 * CallRecordingService → the MediaStore library, joined by the app's own Hilt graph
 * (CallRecorderApp). [RecordingServiceDriver] delivers the launcher's service intents to the
 * service and plays the microphone a tone.
 * Settings are written, and the log and library read, through instances of their own over the
 * same preferences, files and providers as the app's.
 */
@RunWith(AndroidJUnit4::class)
class CallRecordingFlowTest {
    private val app = ApplicationProvider.getApplicationContext<CallRecorderApp>()
    private val settings = SharedPrefsSettingsRepository(app)
    private val phone = RecordingServiceDriver(app)
    private val service get() = phone.service
    private val state get() = service!!.get().stateHolder.state.value

    @Before
    fun setUp() {
        MediaStoreStandIn.register()
        Robolectric.setupContentProvider(CallLogProviderStandIn::class.java, CallLog.AUTHORITY)
        Robolectric.setupContentProvider(ContactsProviderStandIn::class.java, ContactsContract.AUTHORITY)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CALL_LOG, Manifest.permission.ACCESS_FINE_LOCATION)
        settings.setAutoRecordEnabled(true)
        phone.toneMicrophone()
    }

    @After
    fun tearDown() = phone.release()

    private fun diagnostics() = DiagnosticsLog(app, Clock.systemUTC())

    private fun recordings() = runBlocking {
        MediaStoreRecordingsRepository(app, Dispatchers.Unconfined, AndroidCallLogRepository(app), diagnostics(), settings).snapshot()
    }

    /** The location stored for the call, once the service has saved it. */
    private fun callLocation(): CallLocation {
        phone.waitFor("the call location") { CallLocationStore(app).all.value.isNotEmpty() }
        return CallLocationStore(app).all.value.single()
    }

    @Test
    fun answeredCallIsRecordedAndPublishedWithDirectionAndNumber() {
        settings.setLocationTracking(true)
        app.setPhonePosition(48.8584, 2.2945)
        phone.phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+15550123")
        assertNull(service)
        phone.phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK)
        phone.waitFor("the recording to start") { CallRecordingService.isRecording }
        assertTrue(state.recording)
        assertEquals("+15550123", state.phoneNumber)
        assertTrue(shadowOf(service!!.get()).lastForegroundNotification != null)
        phone.waitFor("audio") { phone.reads.get() >= 12 }

        phone.phoneState(TelephonyManager.EXTRA_STATE_IDLE)
        phone.waitFor("the service to stop") { shadowOf(service!!.get()).isStoppedBySelf }
        val saved = recordings().single()
        assertEquals(CallDirection.Incoming, saved.direction)
        assertEquals("+15550123", saved.phoneNumber)
        assertTrue(saved.name, saved.name.startsWith("Incoming +15550123_") && saved.name.endsWith(".m4a"))
        assertFalse(state.recording)
        // Call locations on: the start and end points carry the phone's position, taken during the call.
        val location = callLocation()
        assertEquals(saved.uri, location.recordingUri)
        for (point in listOf(location.start, location.end)) {
            assertEquals(LocationClass.DURING_CALL, point.classification)
            assertEquals(48.8584 to 2.2945, point.fix!!.lat to point.fix!!.lng)
            assertFalse(point.fix!!.lastKnown)
        }
    }

    @Test
    fun nextCallStartingWhileTheLastIsSavedIsRecordedInTheForeground() {
        phone.phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+15550123")
        phone.phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK)
        phone.waitFor("audio") { phone.reads.get() >= 12 }
        // The call ends and the next one starts before the service has saved the first.
        phone.phoneState(TelephonyManager.EXTRA_STATE_IDLE, deliver = false)
        phone.phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK)
        phone.waitFor("the next recording") { state.recording && state.direction == CallDirection.Outgoing }
        assertFalse(shadowOf(service!!.get()).isStoppedBySelf)
        assertFalse(shadowOf(service!!.get()).isForegroundStopped)
        val heard = phone.reads.get()
        phone.waitFor("audio") { phone.reads.get() >= heard + 12 }

        phone.phoneState(TelephonyManager.EXTRA_STATE_IDLE)
        phone.waitFor("the service to stop") { shadowOf(service!!.get()).isStoppedBySelf }
        assertEquals(2, recordings().size)
    }

    @Test
    fun nothingIsRecordedWhenAutoRecordIsOff() {
        settings.setAutoRecordEnabled(false)
        phone.phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+15550123")
        phone.phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK)
        phone.phoneState(TelephonyManager.EXTRA_STATE_IDLE)
        assertNull(service)
        assertTrue(recordings().isEmpty())
    }

    @Test
    fun missedCallRecordsNothing() {
        phone.phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+15550123")
        phone.phoneState(TelephonyManager.EXTRA_STATE_IDLE)
        assertNull(service)
        assertTrue(recordings().isEmpty())
    }

    @Test
    fun unexpectedRecorderErrorFinishesAndPublishes() {
        settings.setLocationTracking(true) // on a phone with no position set: the call's points say why they have none
        phone.phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK) // outgoing call, number not known yet
        phone.phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, "+15550999") // ... and its number arrives
        phone.failAfter = 12 // the microphone fails while the call goes on
        phone.waitFor("the service to stop") { service?.get()?.let { shadowOf(it).isStoppedBySelf } == true }

        val saved = recordings().single()
        assertEquals(CallDirection.Outgoing, saved.direction)
        assertEquals("+15550999", saved.phoneNumber)
        assertFalse(CallRecordingService.isRecording)
        assertEquals("Recording stopped unexpectedly", state.lastError)
        val none = CallPoint(LocationClass.UNAVAILABLE, reason = UnavailableReason.Timeout)
        assertEquals(none to none, callLocation().let { it.start to it.end })
    }

    @Test
    fun launcherRefusesWhenRequiredSetupIsMissing() {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        phone.phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+15550123")
        phone.phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK)
        assertNull(service)
        assertTrue(diagnostics().events.value.any { it.message.startsWith("Call gate (Incoming") && it.message.contains("Microphone") })
    }

    @Test
    fun bootReceiverSyncsTheMonitor() {
        settings.setReliableMode(true)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(diagnostics().events.value.any { it.message.startsWith("Monitor sync (boot)") })
        phone.deliverServiceIntents()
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
