package com.zenberex.app.presentation.settings

import android.Manifest
import android.content.ContentValues
import android.provider.Telephony
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zenberex.app.data.location.CallLocationStore
import com.zenberex.app.data.service.CallRecordingService
import com.zenberex.app.CallRecorderApp
import com.zenberex.app.data.calllog.AndroidCallLogRepository
import com.zenberex.app.data.diagnostics.DiagnosticsLog
import com.zenberex.app.data.repository.MediaStoreRecordingsRepository
import com.zenberex.app.data.service.CallMonitorController
import com.zenberex.app.data.service.CallRecordingStateHolder
import com.zenberex.app.data.service.RecordingServiceDriver
import com.zenberex.app.data.settings.SharedPrefsSettingsRepository
import com.zenberex.app.data.setup.AndroidSetupStatusProvider
import com.zenberex.app.data.setup.DataStoreOnboardingStore
import com.zenberex.app.data.setup.RequiredSetupChecker
import com.zenberex.app.data.texts.IncomingTextLogger
import com.zenberex.app.data.texts.TextLogStore
import com.zenberex.app.domain.location.CallLocation
import com.zenberex.app.domain.location.CallPoint
import com.zenberex.app.domain.location.LocationClass
import com.zenberex.app.domain.location.UnavailableReason
import com.zenberex.app.domain.model.CallDirection
import com.zenberex.app.domain.settings.ThemeMode
import com.zenberex.app.domain.setup.SetupCoordinator
import com.zenberex.app.stubs.SmsProviderStandIn
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(AndroidJUnit4::class)
class SettingsViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<CallRecorderApp>()
    private val settings = SharedPrefsSettingsRepository(app)
    private val diagnostics = DiagnosticsLog(app, java.time.Clock.systemDefaultZone())
    private val state = CallRecordingStateHolder()
    private val locations = CallLocationStore(app)
    private val texts = TextLogStore(app)
    private lateinit var vm: SettingsViewModel
    private val phone = RecordingServiceDriver(app)

    @Before
    fun setUp() {
        Dispatchers.setMain(UnconfinedTestDispatcher())
        vm = SettingsViewModel(
            settings, CallMonitorController(app, settings, state, diagnostics),
            SetupCoordinator(DataStoreOnboardingStore(app), AndroidSetupStatusProvider(app, Dispatchers.IO)),
            MediaStoreRecordingsRepository(app, Dispatchers.IO, AndroidCallLogRepository(app), diagnostics, settings),
            app, RequiredSetupChecker(app, settings), locations, texts, IncomingTextLogger(app, texts, settings, diagnostics),
        )
    }

    @After
    fun tearDown() {
        phone.release()
        Dispatchers.resetMain()
    }

    @Test
    fun turningAutoRecordOffStopsReliableMonitoring() {
        vm.setReliableMode(true)
        vm.setAutoRecord(true)
        phone.deliverServiceIntents()
        assertTrue(CallRecordingService.reliableActive)
        assertTrue(state.state.value.monitoring)

        vm.setAutoRecord(false)
        phone.deliverServiceIntents()
        assertFalse(CallRecordingService.reliableActive)
        assertFalse(state.state.value.monitoring)
        assertTrue(shadowOf(phone.service!!.get()).isStoppedBySelf)
    }

    @Test
    fun recordingChoicesAndThemeAreSavedAndReadBack() {
        vm.setAutoDeleteDays(30)
        vm.setRecordIncoming(false)
        vm.addExcludedNumber(" +15550123 ")
        vm.addExcludedNumber("+15550999")
        vm.removeExcludedNumber("+15550999")
        vm.setTheme(ThemeMode.Light)
        assertEquals(ThemeMode.Light, vm.settings.value.themeMode)

        val saved = SharedPrefsSettingsRepository(app).settings.value
        assertEquals(30, saved.autoDeleteAfterDays)
        assertFalse(saved.recordIncoming)
        assertTrue(saved.recordOutgoing)
        assertEquals(setOf("+15550123"), saved.excludedNumbers)
        assertEquals(ThemeMode.Light, saved.themeMode)
    }

    @Test
    fun turningTheTextLogOnImportsTheInbox() = runBlocking {
        Robolectric.setupContentProvider(SmsProviderStandIn::class.java, Telephony.Sms.CONTENT_URI.authority)
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS)
        app.contentResolver.insert(Telephony.Sms.CONTENT_URI, ContentValues().apply {
            put(Telephony.Sms.ADDRESS, "+15550123"); put(Telephony.Sms.BODY, "Hello")
            put(Telephony.Sms.DATE, 1_000L); put(Telephony.Sms.TYPE, Telephony.Sms.MESSAGE_TYPE_INBOX)
        })
        vm.setTextLog(true)
        val logged = withTimeout(10_000) { texts.all.first { it.isNotEmpty() } }
        assertEquals(listOf("Hello"), logged.map { it.body })
        assertTrue(settings.settings.value.textLogEnabled)

        vm.deleteTextLog()
        assertTrue(TextLogStore(app).all.value.isEmpty())
    }

    @Test
    fun clearingLocationHistoryEmptiesTheStore() {
        locations.add(CallLocation(
            recordingUri = "content://media/external/audio/media/7", callStartMillis = 1_000, callEndMillis = 61_000,
            direction = CallDirection.Outgoing, number = "+15551234", contactName = null,
            start = CallPoint(LocationClass.UNAVAILABLE, reason = UnavailableReason.Timeout),
            end = CallPoint(LocationClass.UNAVAILABLE, reason = UnavailableReason.Timeout),
        ))
        assertEquals(1, vm.locations.value.size)
        vm.clearLocationHistory()
        assertTrue(vm.locations.value.isEmpty())
        assertTrue(CallLocationStore(app).all.value.isEmpty())
    }
}
