/*
 * Declares the contract for reading and changing user settings: the current AppSettings is
 * observed through one StateFlow, and each change goes through a method named after the setting it
 * targets.
 */
package com.zenberex.app.domain.settings

import com.zenberex.app.domain.audio.RecordingEngine
import com.zenberex.app.domain.model.AudioSourceOption
import kotlinx.coroutines.flow.StateFlow

interface SettingsRepository {
    /**
     * A StateFlow always holds a value, so callers can read the current settings snapshot at any
     * time without suspending.
     */
    val settings: StateFlow<AppSettings>
    fun setAutoRecordEnabled(enabled: Boolean)
    fun setRecordIncoming(enabled: Boolean)
    fun setRecordOutgoing(enabled: Boolean)
    fun setAudioSourceOrder(order: List<AudioSourceOption>)
    fun setSpeakerphoneDuringRecording(enabled: Boolean)
    /**
     * Excluded numbers form a set, so they change one entry at a time through add and remove.
     */
    fun addExcludedNumber(number: String)
    fun removeExcludedNumber(number: String)
    fun setAutoDeleteAfterDays(days: Int)
    fun setShowSamsungRecordings(show: Boolean)
    fun setStarred(uri: String, starred: Boolean)
    fun setPlaybackBoostDefault(boost: Float)
    fun setPlaybackVolumeDefault(volumeDb: Float)
    fun setRecordingEngine(engine: RecordingEngine)
    fun setMicGainDb(gainDb: Float)
    fun setAutoLevelRecording(enabled: Boolean)
    fun setAutoGainControl(enabled: Boolean)
    fun setNoiseSuppressor(enabled: Boolean)
    fun setThemeMode(mode: ThemeMode)
    fun setReliableMode(enabled: Boolean)
    /**
     * Null is allowed here, matching the nullable samsungFolderUri field.
     */
    fun setSamsungFolderUri(uri: String?)
    fun setLocationTracking(enabled: Boolean)
    fun setTextLogEnabled(enabled: Boolean)
    fun setTextLocation(enabled: Boolean)
    fun setTextBackupExport(enabled: Boolean)
    fun setLockOnSound(enabled: Boolean)
}
