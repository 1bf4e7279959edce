package com.zenberex.app.presentation

import android.Manifest
import android.app.Application
import android.net.Uri
import androidx.lifecycle.SavedStateHandle
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.zenberex.app.data.backup.BackupScheduler
import com.zenberex.app.data.backup.BackupStore
import com.zenberex.app.data.call.DetectionReportStore
import com.zenberex.app.data.calllog.AndroidCallLogRepository
import com.zenberex.app.data.diagnostics.DiagnosticCategory
import com.zenberex.app.data.diagnostics.DiagnosticsLog
import com.zenberex.app.data.repository.MediaStoreRecordingsRepository
import com.zenberex.app.data.service.CallMonitorController
import com.zenberex.app.data.service.CallRecordingStateHolder
import com.zenberex.app.data.settings.SharedPrefsSettingsRepository
import com.zenberex.app.data.setup.AndroidSetupStatusProvider
import com.zenberex.app.data.setup.DataStoreOnboardingStore
import com.zenberex.app.data.setup.RequiredSetupChecker
import com.zenberex.app.data.texts.IncomingTextLogger
import com.zenberex.app.data.texts.TextLogStore
import com.zenberex.app.domain.setup.FeatureState
import com.zenberex.app.domain.setup.OnboardingDecision
import com.zenberex.app.domain.setup.OnboardingState
import com.zenberex.app.domain.setup.OnboardingStore
import com.zenberex.app.domain.setup.SetupCoordinator
import com.zenberex.app.domain.setup.SetupItem
import com.zenberex.app.domain.setup.SetupStep
import com.zenberex.app.presentation.backup.BackupViewModel
import com.zenberex.app.presentation.diagnostics.DiagnosticsViewModel
import com.zenberex.app.presentation.diagnostics.clearTap
import com.zenberex.app.presentation.onboarding.OnboardingViewModel
import com.zenberex.app.presentation.setup.SetupViewModel
import com.zenberex.app.stubs.MediaStoreStandIn
import java.time.Clock
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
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

/** The Setup, Diagnostics, Backup and Onboarding view models over the real data classes. */
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(AndroidJUnit4::class)
class PresentationViewModelsTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val main = UnconfinedTestDispatcher()
    private lateinit var settings: SharedPrefsSettingsRepository
    private lateinit var log: DiagnosticsLog
    private lateinit var stateHolder: CallRecordingStateHolder
    private lateinit var monitor: CallMonitorController

    @Before
    fun setUp() {
        Dispatchers.setMain(main)
        settings = SharedPrefsSettingsRepository(app)
        log = DiagnosticsLog(app, Clock.systemUTC())
        stateHolder = CallRecordingStateHolder()
        monitor = CallMonitorController(app, settings, stateHolder, log)
    }

    @After
    fun tearDown() = Dispatchers.resetMain()

    private fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

    private fun setupViewModel(): SetupViewModel {
        val logger = IncomingTextLogger(app, TextLogStore(app), settings, log)
        return SetupViewModel(RequiredSetupChecker(app, settings), monitor, log, settings, logger)
    }

    @Test
    fun setupRefreshReflectsGrantedPermissions() {
        val vm = setupViewModel()
        vm.refresh()
        assertFalse(vm.progress.value.isDone(SetupStep.Microphone))
        grant(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS)
        vm.refresh()
        assertTrue(vm.progress.value.isDone(SetupStep.Microphone))
        assertTrue(vm.progress.value.isDone(SetupStep.Contacts))
        assertFalse(vm.progress.value.isDone(SetupStep.Phone))
    }

    @Test
    fun setupTurnsOnAutoRecordTextsAndLocation() {
        val vm = setupViewModel()
        grant(
            Manifest.permission.RECEIVE_SMS,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION,
        )
        vm.refresh()
        val before = vm.progress.value
        assertFalse(before.isDone(SetupStep.AutoRecord) || before.isDone(SetupStep.Texts) || before.isDone(SetupStep.Location))

        vm.turnOnAutoRecord()
        vm.enableTexts()
        vm.enableLocation()

        val s = settings.settings.value
        assertTrue(s.autoRecordEnabled && s.textLogEnabled && s.locationTracking)
        val after = vm.progress.value
        assertTrue(after.isDone(SetupStep.AutoRecord) && after.isDone(SetupStep.Texts) && after.isDone(SetupStep.Location))
        assertEquals(before.done + 1, after.done) // auto-record is required; texts and location are optional
    }

    @Test
    fun setupConfirmsUnusedAppRestrictionsOff() {
        val vm = setupViewModel()
        vm.refresh()
        assertFalse(vm.progress.value.isDone(SetupStep.UnusedApps))
        vm.openedUnusedSettings()
        assertTrue(vm.unusedVisited.value)
        vm.confirmUnusedOff()
        assertFalse(vm.unusedVisited.value)
        assertTrue(vm.progress.value.isDone(SetupStep.UnusedApps))
    }

    /** An onboarding store in memory: the view model only reads it for the status list. */
    private class MemoryOnboardingStore : OnboardingStore {
        override val state = MutableStateFlow(OnboardingState())
        override suspend fun setCompleted(completed: Boolean) { state.value = state.value.copy(completed = completed) }
        override suspend fun setSnoozed(items: Set<SetupItem>) { state.value = state.value.copy(snoozed = items) }
        override suspend fun current() = state.value
    }

    private fun diagnosticsViewModel(): DiagnosticsViewModel {
        MediaStoreStandIn.register()
        val repository = MediaStoreRecordingsRepository(app, main, AndroidCallLogRepository(app), log, settings)
        val onboarding = MemoryOnboardingStore()
        return DiagnosticsViewModel(
            app, log, repository, settings, stateHolder, monitor,
            SetupCoordinator(onboarding, AndroidSetupStatusProvider(app, main)), onboarding,
            DetectionReportStore(app, stateHolder), RequiredSetupChecker(app, settings),
        )
    }

    @Test
    fun diagnosticsStatusReportAndTwoTapClear() {
        val vm = diagnosticsViewModel()
        vm.refreshStatus()
        val mic = vm.status.value.single { it.label == "RECORD_AUDIO" }
        assertEquals("NOT granted", mic.value)
        assertFalse(mic.ok)
        grant(Manifest.permission.RECORD_AUDIO)
        vm.refreshStatus()
        assertTrue(vm.status.value.single { it.label == "RECORD_AUDIO" }.ok)

        log.log(DiagnosticCategory.Recorder, "Recorder started via microphone FGS")
        val report = vm.reportText()
        assertTrue(report.contains("RECORD_AUDIO: granted"))
        assertTrue(report.contains("[Recorder] Recorder started via microphone FGS"))

        // The clear button: the first tap only asks, the second clears the log.
        val confirming = clearTap(false, vm::clearLog)
        assertTrue(confirming)
        assertTrue(vm.events.value.isNotEmpty())
        assertFalse(clearTap(confirming, vm::clearLog))
        assertTrue(vm.events.value.isEmpty())
    }

    @Test
    fun backupFolderChosenIsSavedAndBackedUpThenRemoved() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        MediaStoreStandIn.register()
        val store = BackupStore(app)
        val repository = MediaStoreRecordingsRepository(app, main, AndroidCallLogRepository(app), log, settings)
        val vm = BackupViewModel(app, store, BackupScheduler(app, store), repository, log)
        val folder = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ABackups")

        vm.onFolderChosen(folder)
        assertEquals(folder.toString(), store.settings.value.folderUri)
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("recordings-backup").get().size)

        vm.onRemoveFolder()
        assertNull(store.settings.value.folderUri)
    }

    @Test
    fun onboardingCompleteIsRecordedAndTheGateNoLongerAsks() = runBlocking {
        val store = DataStoreOnboardingStore(app)
        val setup = SetupCoordinator(store, AndroidSetupStatusProvider(app, Dispatchers.IO))
        val features = FeatureState(autoRecordEnabled = true, showSamsungRecordings = true)
        assertTrue(setup.evaluate(features).decision is OnboardingDecision.FullGuide)

        val vm = OnboardingViewModel(SavedStateHandle(mapOf("mode" to "Full")), settings, setup, monitor)
        val done = CountDownLatch(1)
        vm.complete { done.countDown() }
        assertTrue(done.await(10, TimeUnit.SECONDS))

        assertTrue(store.current().completed)
        assertEquals(OnboardingDecision.None, setup.evaluate(features).decision)
    }
}
