package com.zenberex.app.domain.settings

import com.zenberex.app.domain.audio.AudioAdjustment
import com.zenberex.app.domain.audio.RecordingEngine
import com.zenberex.app.domain.audio.RecordingProcessing
import com.zenberex.app.domain.model.AudioSourceOption
import com.zenberex.app.domain.model.RecordingFormat

/** User configuration. */
data class AppSettings(
    val autoRecordEnabled: Boolean = false,
    val recordIncoming: Boolean = true,
    val recordOutgoing: Boolean = true,
    /** Numbers that should never be recorded. */
    val excludedNumbers: Set<String> = emptySet(),
    /** Preferred capture-source order. */
    val audioSourceOrder: List<AudioSourceOption> = AudioSourceOption.DEFAULT_ORDER,
    /** Force speakerphone ON while a call is being recorded. */
    val speakerphoneDuringRecording: Boolean = true,
    val format: RecordingFormat = RecordingFormat.AacM4a,
    /** Auto-delete recordings older than this many days. */
    val autoDeleteAfterDays: Int = 0,
    /** Include Samsung recordings. */
    val showSamsungRecordings: Boolean = true,
    /** URIs of starred recordings. */
    val starredUris: Set<String> = emptySet(),
    /** Default playback "audio boost" amount. */
    val playbackBoostDefault: Float = 0.6f,
    /** Default playback volume gain, dB. */
    val playbackVolumeDefaultDb: Float = 4f,
    /** Recording engine. */
    val recordingEngine: RecordingEngine = RecordingEngine.Enhanced,
    /** Pre-recording microphone/gain boost in dB. */
    val micGainDb: Float = 0f,
    /** Pre-recording level adaptation. On by default. */
    val autoLevelRecording: Boolean = true,
    /** Platform Automatic Gain Control on the capture path. OFF by default. */
    val autoGainControl: Boolean = false,
    /** Platform Noise Suppressor on the capture path. OFF by default. */
    val noiseSuppressor: Boolean = false,
    val themeMode: ThemeMode = ThemeMode.EmeraldDark,
    val reliableMode: Boolean = false,
    val samsungFolderUri: String? = null,
    val locationTracking: Boolean = false,
    val textLogEnabled: Boolean = false,
    val textLocation: Boolean = false,
    val textBackupExport: Boolean = false,
    val lockOnSound: Boolean = true,
) {
    /** Playback adjustment built from the default boost and volume. */
    val defaultAdjustment: AudioAdjustment
        get() = AudioAdjustment(boostQuietVoice = playbackBoostDefault, volumeDb = playbackVolumeDefaultDb)
            .normalized()

    /**
     * Built anew on every read from the capture fields, so it always reflects this copy's
     * micGainDb, autoLevelRecording, autoGainControl and noiseSuppressor.
     */
    val recordingProcessing: RecordingProcessing
        get() = RecordingProcessing(
            micGainDb = micGainDb,
            autoLevel = autoLevelRecording,
            autoGainControl = autoGainControl,
            noiseSuppressor = noiseSuppressor,
        )

    /**
     * Allowed values for autoDeleteAfterDays, in ascending order. The default of 0 is the first
     * entry, so a fresh AppSettings always matches one of these choices.
     */
    companion object {
        val AUTO_DELETE_CHOICES = listOf(0, 7, 14, 30, 60, 90, 180, 365)
    }
}
