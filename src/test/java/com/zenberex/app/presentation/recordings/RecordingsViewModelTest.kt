package com.zenberex.app.presentation.recordings

import android.Manifest
import android.app.Application
import android.net.Uri
import android.os.Looper
import android.provider.CallLog
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zenberex.app.data.audio.MediaCodecAudioExporter
import com.zenberex.app.data.audio.SharedPrefsPlaybackAdjustments
import com.zenberex.app.data.calllog.AndroidCallLogRepository
import com.zenberex.app.data.diagnostics.DiagnosticsLog
import com.zenberex.app.data.player.MediaPlayerAudioPlayer
import com.zenberex.app.data.repository.IntentSenderConsentRequest
import com.zenberex.app.data.repository.MediaStoreRecordingsRepository
import com.zenberex.app.data.repository.publishRecording
import com.zenberex.app.data.settings.SharedPrefsSettingsRepository
import com.zenberex.app.domain.call.CallFileNameBuilder
import com.zenberex.app.domain.model.CallDirection
import com.zenberex.app.domain.model.Recording
import com.zenberex.app.domain.model.RecordingSource
import com.zenberex.app.domain.usecase.DeleteRecordingUseCase
import com.zenberex.app.domain.usecase.DirectionFilter
import com.zenberex.app.domain.usecase.FilterRecordingsUseCase
import com.zenberex.app.domain.usecase.NameValidation
import com.zenberex.app.domain.usecase.ObserveRecordingsUseCase
import com.zenberex.app.domain.usecase.RefreshRecordingsUseCase
import com.zenberex.app.domain.usecase.RenameRecordingUseCase
import com.zenberex.app.domain.usecase.ValidateRecordingNameUseCase
import com.zenberex.app.stubs.CallLogProviderStandIn
import com.zenberex.app.stubs.MediaStoreStandIn
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.time.Clock
import java.time.LocalDateTime
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(AndroidJUnit4::class)
class RecordingsViewModelTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val clock = Clock.systemDefaultZone()
    private lateinit var media: MediaStoreStandIn
    private lateinit var settings: SharedPrefsSettingsRepository
    private lateinit var repository: MediaStoreRecordingsRepository
    private lateinit var vm: RecordingsViewModel
    private val store = ViewModelStore()

    /** The repository's own IO thread, stopped after each test so no work leaks into the next. */
    private val ioThread = Executors.newSingleThreadExecutor()
    private val io = ioThread.asCoroutineDispatcher()

    @Before
    fun setUp() {
        Dispatchers.setMain(UnconfinedTestDispatcher())
        media = MediaStoreStandIn.register()
        Robolectric.setupContentProvider(CallLogProviderStandIn::class.java, CallLog.AUTHORITY)
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_MEDIA_AUDIO)
        settings = SharedPrefsSettingsRepository(app)
        val log = DiagnosticsLog(app, clock)
        repository = MediaStoreRecordingsRepository(app, io, AndroidCallLogRepository(app), log, settings)
        val factory = viewModelFactory {
            initializer {
                RecordingsViewModel(
                    ObserveRecordingsUseCase(repository),
                    RefreshRecordingsUseCase(repository),
                    RenameRecordingUseCase(repository, ValidateRecordingNameUseCase()),
                    DeleteRecordingUseCase(repository),
                    FilterRecordingsUseCase(),
                    settings,
                    MediaPlayerAudioPlayer(app, TestScope()),
                    SharedPrefsPlaybackAdjustments(app),
                    MediaCodecAudioExporter(app, repository, log, io),
                    clock,
                )
            }
        }
        vm = ViewModelProvider.create(store, factory)[RecordingsViewModel::class]
    }

    @After
    fun tearDown() {
        store.clear()
        ioThread.shutdown()
        ioThread.awaitTermination(5, TimeUnit.SECONDS)
        Dispatchers.resetMain()
    }

    private fun record(direction: CallDirection, name: String, at: LocalDateTime): Recording = runBlocking {
        repository.publishRecording(CallFileNameBuilder.build(direction, "0151 222 333", name, at, "m4a"), ByteArray(2048))
    }

    /** Runs the main looper until the state satisfies [condition] (the repository works on IO). */
    private fun awaitState(condition: (RecordingsUiState) -> Boolean): RecordingsUiState {
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            val state = vm.uiState.value
            if (condition(state)) return state
            check(System.currentTimeMillis() < deadline) { "State never matched: $state" }
            Thread.sleep(20)
        }
    }

    private fun RecordingsUiState.titles() = recordings.map { it.contactName }

    @Test
    fun searchAndFiltersNarrowTheGroupsAndStarringMovesARecordingIntoTheStarredFilter() {
        val now = LocalDateTime.now(clock).withNano(0)
        record(CallDirection.Incoming, "Alice", now.minusMinutes(5))
        record(CallDirection.Outgoing, "Bob", now.minusDays(2))
        val all = awaitState { it.totalCount == 2 }
        assertEquals(2, all.groups.size)
        assertEquals(2, all.stats.total)

        vm.onQueryChange("ali")
        assertEquals(listOf("Alice"), awaitState { it.query == "ali" }.titles())
        vm.onQueryChange("")
        vm.onDirectionFilter(DirectionFilter.Outgoing)
        assertEquals(listOf("Bob"), awaitState { it.direction == DirectionFilter.Outgoing }.titles())
        vm.onDirectionFilter(DirectionFilter.All)

        vm.onStarredOnlyToggle()
        assertTrue(awaitState { it.starredOnly }.groups.isEmpty())
        vm.onStarToggle(all.recordings.single { it.contactName == "Bob" })
        val starred = awaitState { it.groups.isNotEmpty() }
        assertEquals(listOf("Bob"), starred.titles())
        assertTrue(starred.recordings.single().starred)
    }

    @Test
    fun renameShowsTheValidationErrorThenRenames() {
        val recording = record(CallDirection.Incoming, "Alice", LocalDateTime.now(clock).withNano(0))
        awaitState { it.totalCount == 1 }

        vm.onRenameClick(recording)
        vm.onRenameTextChange("a/b")
        vm.onRenameConfirm()
        assertEquals(NameValidation.InvalidCharacters, awaitState { it.renameDialog?.error != null }.renameDialog?.error)
        vm.onRenameTextChange(" ")
        vm.onRenameConfirm()
        assertEquals(NameValidation.Blank, awaitState { it.renameDialog?.error != null }.renameDialog?.error)

        vm.onRenameTextChange("Landlord about the boiler")
        vm.onRenameConfirm()
        val renamed = awaitState { s -> s.renameDialog == null && s.library.any { it.name == "Landlord about the boiler.m4a" } }
        assertEquals(1, renamed.totalCount)
    }

    @Test
    fun deleteAndBulkDeleteRemoveRecordings() {
        val now = LocalDateTime.now(clock).withNano(0)
        val first = record(CallDirection.Incoming, "Alice", now)
        record(CallDirection.Outgoing, "Bob", now.minusHours(1))
        val third = record(CallDirection.Incoming, "Carol", now.minusHours(2))
        awaitState { it.totalCount == 3 }

        vm.onDeleteClick(first)
        vm.onDeleteConfirm()
        awaitState { it.totalCount == 2 }

        vm.onLongPress(third)
        vm.onSelectAll()
        assertEquals(2, vm.uiState.value.selectedIds.size)
        vm.onDeleteSelectedClick()
        assertTrue(vm.uiState.value.bulkDeleteConfirm)
        vm.onBulkDeleteConfirm()
        val empty = awaitState { it.totalCount == 0 }
        assertTrue(empty.groups.isEmpty() && !empty.selectionMode)
    }

    @Test
    fun changesToThePhoneRecordersFilesGoOnceTheUserConsents() {
        val now = System.currentTimeMillis() / 1000
        media.addAudio("Recordings/Call/", "Call recording Bob_240131_154501.m4a", ByteArray(10), SAMSUNG, now)
        media.addAudio("Recordings/Call/", "Call recording Carol_240131_160000.m4a", ByteArray(10), SAMSUNG, now)
        runBlocking { repository.rescanSamsung() }
        val library = awaitState { it.totalCount == 2 }.library
        assertTrue(library.all { it.source == RecordingSource.Samsung })

        // A rename needs a write request and is tried again once allowed.
        vm.onRenameClick(library.single { it.contactName == "Bob" })
        vm.onRenameTextChange("Bob about the car")
        vm.onRenameConfirm()
        assertTrue(awaitState { it.pendingConsent != null }.pendingConsent is IntentSenderConsentRequest)
        media.allowConsent()
        vm.onConsentResult(granted = true)
        awaitState { s -> s.library.any { it.name == "Bob about the car.m4a" } }

        // A delete request is carried out by the system itself; declining keeps the file and says so.
        val carol = library.single { it.contactName == "Carol" }
        vm.onDeleteClick(carol)
        vm.onDeleteConfirm()
        awaitState { it.pendingConsent != null }
        vm.onConsentResult(granted = false)
        assertNotNull(awaitState { it.errorMessage != null }.errorMessage)
        vm.onErrorShown()
        vm.onDeleteClick(carol)
        vm.onDeleteConfirm()
        awaitState { it.pendingConsent != null }
        media.allowConsent()
        vm.onConsentResult(granted = true)
        val after = awaitState { s -> s.library.none { it.uri == carol.uri } }
        assertEquals(1, after.totalCount)
        assertEquals(null, after.pendingConsent)
        assertEquals(null, after.errorMessage)
    }

    @Test
    fun playingSetsTheNowPlayingRowAndAPlaybackErrorIsShown() {
        val now = LocalDateTime.now(clock).withNano(0)
        val playable = record(CallDirection.Incoming, "Alice", now)
        val broken = record(CallDirection.Outgoing, "Bob", now.minusHours(1))
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(playable.uri)), ShadowMediaPlayer.MediaInfo(3000, 0))
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.parse(broken.uri)), java.io.IOException("corrupt"))
        awaitState { it.totalCount == 2 }

        vm.onOpenPlayer(playable)
        val playing = awaitState { it.playback.isPlaying }
        assertEquals(playable.uri, playing.nowPlaying?.uri)
        assertTrue(playing.playerPresented)
        vm.onPlayPauseClick(playable)
        assertEquals(playable.uri, awaitState { !it.playback.isPlaying }.nowPlaying?.uri)

        vm.onPlayPauseClick(broken)
        assertNotNull(awaitState { it.errorMessage != null }.errorMessage)
    }

    private companion object {
        const val SAMSUNG = "com.samsung.android.app.soundrecorder"
    }
}
