/*
 * Tells Hilt which implementation class to supply whenever one of the domain interfaces is
 * requested from the singleton component. Each @Binds method has no body. Dagger builds the
 * parameter type and hands it out as the return type, so each implementation needs an injectable
 * constructor or a binding of its own. Bindings marked @Singleton give every injection site one
 * shared instance.
 */
package com.zenberex.app.di

import com.zenberex.app.data.audio.MediaCodecAudioExporter
import com.zenberex.app.data.audio.SharedPrefsPlaybackAdjustments
import com.zenberex.app.data.calllog.AndroidCallLogRepository
import com.zenberex.app.data.player.MediaPlayerAudioPlayer
import com.zenberex.app.data.recorder.SwitchingAudioRecorder
import com.zenberex.app.data.repository.MediaStoreRecordingsRepository
import com.zenberex.app.data.settings.SharedPrefsSettingsRepository
import com.zenberex.app.data.setup.AndroidSetupStatusProvider
import com.zenberex.app.data.setup.DataStoreOnboardingStore
import com.zenberex.app.data.setup.RequiredSetupChecker
import com.zenberex.app.domain.audio.AudioExporter
import com.zenberex.app.domain.audio.PlaybackAdjustmentsRepository
import com.zenberex.app.domain.player.AudioPlayer
import com.zenberex.app.domain.recorder.AudioRecorder
import com.zenberex.app.domain.repository.CallLogRepository
import com.zenberex.app.domain.repository.RecordingsRepository
import com.zenberex.app.domain.settings.SettingsRepository
import com.zenberex.app.domain.setup.OnboardingStore
import com.zenberex.app.domain.setup.RequiredSetup
import com.zenberex.app.domain.setup.SetupStatusProvider
import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

/**
 * Binds domain interfaces to their Android/library implementations.
 *
 * Bindings without @Singleton yield a new instance on each injection.
 */
@Module
@InstallIn(SingletonComponent::class)
abstract class BindingsModule {

    /**
     * Scoped, so every consumer of CallLogRepository receives the same object for the life of the
     * application component.
     */
    @Binds
    @Singleton
    abstract fun bindCallLogRepository(impl: AndroidCallLogRepository): CallLogRepository

    /**
     * No scope is set here, so whether recorder state is shared between consumers depends on how
     * SwitchingAudioRecorder itself is scoped.
     */
    @Binds
    abstract fun bindAudioRecorder(impl: SwitchingAudioRecorder): AudioRecorder

    @Binds
    @Singleton
    abstract fun bindAudioPlayer(impl: MediaPlayerAudioPlayer): AudioPlayer

    @Binds
    @Singleton
    abstract fun bindRecordingsRepository(impl: MediaStoreRecordingsRepository): RecordingsRepository

    /**
     * Also unscoped, so an exporter gets no shared lifetime from this binding.
     */
    @Binds
    abstract fun bindAudioExporter(impl: MediaCodecAudioExporter): AudioExporter

    @Binds
    @Singleton
    abstract fun bindPlaybackAdjustments(impl: SharedPrefsPlaybackAdjustments): PlaybackAdjustmentsRepository

    @Binds
    @Singleton
    abstract fun bindSettingsRepository(impl: SharedPrefsSettingsRepository): SettingsRepository

    /**
     * Unscoped, like bindRequiredSetup below, so this binding does not cache a shared instance.
     */
    @Binds
    abstract fun bindSetupStatusProvider(impl: AndroidSetupStatusProvider): SetupStatusProvider

    @Binds
    @Singleton
    abstract fun bindOnboardingStore(impl: DataStoreOnboardingStore): OnboardingStore

    @Binds
    abstract fun bindRequiredSetup(impl: RequiredSetupChecker): RequiredSetup
}
