package com.zenberex.app.data.service

import android.app.Application
import android.app.Service
import com.zenberex.app.data.backup.BackupScheduler
import com.zenberex.app.data.backup.BackupStore
import com.zenberex.app.data.call.CallDetector
import com.zenberex.app.data.call.DetectionReportStore
import com.zenberex.app.data.calllog.AndroidCallLogRepository
import com.zenberex.app.data.diagnostics.DiagnosticsLog
import com.zenberex.app.data.location.CallLocationCapturer
import com.zenberex.app.data.location.CallLocationStore
import com.zenberex.app.data.receiver.BootReceiver
import com.zenberex.app.data.receiver.BootReceiver_GeneratedInjector
import com.zenberex.app.data.receiver.PhoneStateReceiver
import com.zenberex.app.data.receiver.PhoneStateReceiver_GeneratedInjector
import com.zenberex.app.data.recorder.AudioRecordAacRecorder
import com.zenberex.app.data.recorder.MediaRecorderAudioRecorder
import com.zenberex.app.data.recorder.SwitchingAudioRecorder
import com.zenberex.app.data.repository.MediaStoreRecordingsRepository
import com.zenberex.app.data.settings.SharedPrefsSettingsRepository
import com.zenberex.app.data.setup.RequiredSetupChecker
import com.zenberex.app.domain.usecase.SelectExpiredRecordingsUseCase
import com.zenberex.app.domain.usecase.ShouldRecordCallUseCase
import dagger.hilt.android.components.ServiceComponent
import dagger.hilt.android.internal.builders.ServiceComponentBuilder
import dagger.hilt.android.internal.managers.ServiceComponentManager.ServiceComponentBuilderEntryPoint
import dagger.hilt.internal.GeneratedComponent
import dagger.hilt.internal.GeneratedComponentManager
import java.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Test application in the place of the Hilt component (CallRecorderApp and di/ are not built
 * yet): the entry points' generated base classes ask it for their injector, and it sets their
 * @Inject fields from [Graph], built by hand as the bindings would build it. The app scope is
 * Main.immediate as AppModule provides it; the repository's I/O runs inline.
 */
class HandWiredApp : Application(), GeneratedComponentManager<Any> {
    val graph by lazy { Graph(this) }

    override fun generatedComponent(): Any = component

    private val component = object : GeneratedComponent, ServiceComponentBuilderEntryPoint,
        PhoneStateReceiver_GeneratedInjector, BootReceiver_GeneratedInjector {
        override fun serviceComponentBuilder() = object : ServiceComponentBuilder {
            override fun service(service: Service) = this
            override fun build(): ServiceComponent = services
        }
        override fun injectPhoneStateReceiver(receiver: PhoneStateReceiver) { receiver.detector = graph.detector }
        override fun injectBootReceiver(receiver: BootReceiver) { receiver.controller = graph.controller }
    }

    private val services = object : ServiceComponent, CallRecordingService_GeneratedInjector,
        CallRecordingHelperService_GeneratedInjector {
        override fun injectCallRecordingService(service: CallRecordingService) = graph.inject(service)
        override fun injectCallRecordingHelperService(service: CallRecordingHelperService) {
            service.controller = graph.controller; service.detector = graph.detector; service.diagnostics = graph.diagnostics
        }
    }

    class Graph(app: Application) {
        val clock: Clock = Clock.systemDefaultZone()
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        val settings = SharedPrefsSettingsRepository(app)
        val state = CallRecordingStateHolder()
        val diagnostics = DiagnosticsLog(app, clock)
        val reports = DetectionReportStore(app, state)
        val callLog = AndroidCallLogRepository(app)
        val repository = MediaStoreRecordingsRepository(app, Dispatchers.Unconfined, callLog, diagnostics, settings)
        val recorder = SwitchingAudioRecorder(AudioRecordAacRecorder(app), MediaRecorderAudioRecorder(app), settings)
        val launcher = RecordingLauncher(app, settings, ShouldRecordCallUseCase(), state, reports, diagnostics, clock,
            RequiredSetupChecker(app, settings))
        val detector = CallDetector(app, settings, launcher, reports, diagnostics, clock)
        val controller = CallMonitorController(app, settings, state, diagnostics)
        private val notifications = CallRecordingNotifications(app)
        private val speaker = SpeakerphoneController(app)
        private val autoDelete = AutoDeleteRunner(repository, settings, SelectExpiredRecordingsUseCase(), clock)
        private val backup = BackupScheduler(app, BackupStore(app))
        private val locationCapturer = CallLocationCapturer(app, diagnostics)
        private val locationStore = CallLocationStore(app)

        fun inject(s: CallRecordingService) {
            s.recorder = recorder; s.repository = repository; s.callLog = callLog; s.settingsRepository = settings
            s.stateHolder = state; s.notifications = notifications; s.speaker = speaker
            s.shouldRecord = ShouldRecordCallUseCase(); s.autoDelete = autoDelete; s.diagnostics = diagnostics
            s.detector = detector; s.backup = backup; s.reports = reports; s.clock = clock
            s.locationCapturer = locationCapturer; s.locationStore = locationStore; s.appScope = scope
        }
    }
}
