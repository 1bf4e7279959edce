package com.zenberex.app.presentation.location

import android.Manifest
import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zenberex.app.data.diagnostics.DiagnosticsLog
import com.zenberex.app.data.location.CallLocationCapturer
import com.zenberex.app.data.location.CallLocationStore
import com.zenberex.app.data.settings.SharedPrefsSettingsRepository
import com.zenberex.app.data.texts.IncomingTextLogger
import com.zenberex.app.data.texts.TextLogStore
import com.zenberex.app.domain.location.CallLocation
import com.zenberex.app.domain.location.CallPoint
import com.zenberex.app.domain.location.LocationClass
import com.zenberex.app.domain.location.LocationFix
import com.zenberex.app.domain.model.CallDirection
import com.zenberex.app.domain.texts.IncomingText
import com.zenberex.app.presentation.texts.shareTexts
import java.io.File
import java.time.Clock
import java.time.Instant
import java.time.ZoneOffset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(AndroidJUnit4::class)
class LocationViewModelTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val now = Instant.parse("2024-05-10T12:00:00Z")
    private val clock = Clock.fixed(now, ZoneOffset.UTC)
    private val settings = SharedPrefsSettingsRepository(app)
    private val diagnostics = DiagnosticsLog(app, clock)
    private val calls = CallLocationStore(app)
    private val texts = TextLogStore(app)
    private lateinit var vm: LocationViewModel
    private lateinit var collecting: Job

    @Before
    fun setUp() {
        Dispatchers.setMain(UnconfinedTestDispatcher())
        vm = LocationViewModel(calls, settings, CallLocationCapturer(app, diagnostics), diagnostics, clock, texts,
            IncomingTextLogger(app, texts, settings, diagnostics))
        collecting = CoroutineScope(Dispatchers.Main).launch { vm.state.collect {} }
    }

    @After
    fun tearDown() {
        collecting.cancel()
        Dispatchers.resetMain()
    }

    private fun call(uri: String, hoursAgo: Long) = CallLocation(
        recordingUri = uri, callStartMillis = now.toEpochMilli() - hoursAgo * 3_600_000, callEndMillis = now.toEpochMilli(),
        direction = CallDirection.Incoming, number = "+15550123", contactName = null,
        start = CallPoint(LocationClass.DURING_CALL, LocationFix(52.5, 13.4, 0, 10f, "gps"), offsetMs = 0),
        end = CallPoint(LocationClass.DURING_CALL, LocationFix(52.5, 13.4, 0, 10f, "gps"), offsetMs = 0),
    )

    private fun text(id: String, contact: String?, body: String) =
        IncomingText(id, "+1555$id", contact, body, now.toEpochMilli() - id.length * 1_000L)

    @Test
    fun rangesSelectTodayWeekAndAllCallsAndACallCanBeSelected() {
        listOf(call("today", 1), call("week", 3 * 24), call("old", 30 * 24)).forEach(calls::add)
        assertEquals(listOf("today", "week", "old"), vm.state.value.items.map { it.recordingUri })
        vm.setRange(LocationRange.Week)
        assertEquals(listOf("today", "week"), vm.state.value.items.map { it.recordingUri })
        vm.setRange(LocationRange.Today)
        assertEquals(listOf("today"), vm.state.value.items.map { it.recordingUri })

        vm.setRange(LocationRange.All)
        vm.select("week")
        assertEquals("week", vm.state.value.selected?.recordingUri)
        vm.select(null)
        assertNull(vm.state.value.selected)
    }

    @Test
    fun trackingStaysOffWithoutPermissionAndTurnsOnWithIt() {
        vm.onPermissionResult()
        assertFalse(vm.state.value.hasPermission)
        assertFalse(vm.state.value.trackingOn)

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        vm.onPermissionResult()
        assertTrue(vm.state.value.hasPermission)
        assertTrue(vm.state.value.trackingOn)
        assertTrue(settings.settings.value.locationTracking)
    }

    @Test
    fun textsAreFilteredByQueryAndContact() {
        texts.addAll(listOf(text("1", "Ada", "Pizza tonight?"), text("22", "Ada", "See you"), text("333", null, "pizza coupon")))
        assertEquals(listOf("+1555333", "Ada"), vm.state.value.contacts)
        vm.setTextQuery("PIZZA")
        assertEquals(listOf("1", "333"), vm.state.value.texts.map { it.id })
        vm.setTextContact("Ada")
        assertEquals(listOf("1"), vm.state.value.texts.map { it.id })
        vm.setTextQuery("")
        assertEquals(listOf("1", "22"), vm.state.value.texts.map { it.id })
    }

    @Test
    fun sharingSelectedTextsWritesTheCsvAndJsonTheIntentCarries() {
        texts.addAll(listOf(text("1", "Ada", "Pizza tonight?"), text("22", null, "See you")))
        vm.toggleText("1")
        assertTrue(vm.state.value.selectingTexts)
        app.shareTexts(vm.selectedTexts())

        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        @Suppress("DEPRECATION")
        val uris = send.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!
        val shared = uris.map { u -> app.contentResolver.openInputStream(u)!!.use { it.reader().readText() } }
        assertEquals(2, shared.size)
        assertTrue(shared[0], shared[0].contains("Pizza tonight?") && !shared[0].contains("See you"))
        assertTrue(shared[1], shared[1].trimStart().startsWith("[") && shared[1].contains("Pizza tonight?"))
        assertEquals(shared, listOf("incoming_texts.csv", "incoming_texts.json").map { File(app.cacheDir, "exports/$it").readText() })
    }

    @Test
    fun deletingTheSelectedTextsRemovesOnlyThem() {
        texts.addAll(listOf(text("1", "Ada", "one"), text("22", null, "two"), text("333", null, "three")))
        vm.toggleText("1")
        vm.toggleText("333")
        vm.deleteSelectedTexts()
        assertEquals(listOf("22"), TextLogStore(app).all.value.map { it.id })
        assertFalse(vm.state.value.selectingTexts)
    }
}
