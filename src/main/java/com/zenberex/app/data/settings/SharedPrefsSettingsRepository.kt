/*
 * Keeps the app's settings in a private SharedPreferences file and publishes them as a StateFlow
 * of AppSettings snapshots. Each setter passes its edit to write, which commits it synchronously
 * and then rebuilds the snapshot with read. A change listener also rebuilds the snapshot when the
 * file is edited through any other path. Before that listener is registered, the init block runs
 * two one-time migrations, each guarded by its own flag, and refreshes the snapshot by hand after
 * each one. Keys that are missing when read fall back to the AppSettings defaults.
 */
package com.zenberex.app.data.settings

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.zenberex.app.data.setup.isHelperAccessibilityEnabled
import com.zenberex.app.domain.audio.AudioAdjustment
import com.zenberex.app.domain.audio.RecordingEngine
import com.zenberex.app.domain.audio.RecordingProcessing
import com.zenberex.app.domain.call.PhoneNumbers
import com.zenberex.app.domain.model.AudioSourceOption
import com.zenberex.app.domain.settings.AppSettings
import com.zenberex.app.domain.settings.SettingsRepository
import com.zenberex.app.domain.settings.ThemeMode
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

@Singleton
class SharedPrefsSettingsRepository @Inject constructor(
    @ApplicationContext context: Context,
) : SettingsRepository {

    /**
     * This property must stay declared above _settings, because _settings calls read() while the
     * object is being constructed, and read() needs prefs to exist already.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    private val _settings = MutableStateFlow(read())
    override val settings: StateFlow<AppSettings> = _settings.asStateFlow()

    /**
     * The listener is kept in a field because SharedPreferences holds its change listeners only
     * weakly, so a listener passed in as a lambda could be garbage collected.
     */
    private val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
        _settings.value = read()
    }

    init {
        // One-time migration: when auto-record is on but the helper
        // accessibility service is not enabled, switch reliable mode on.
        // If the accessibility check fails, nothing is changed.
        if (!prefs.getBoolean(K_RELIABLE_RESTORED_251, false)) {
            // The flag is written even when restore is false, so this check runs on first launch
            // only. With auto-record on and the check returning false, restore is true. With
            // auto-record off, the check is skipped.
            val restore = prefs.getBoolean(K_AUTO, false) &&
                runCatching { context.isHelperAccessibilityEnabled() }.getOrDefault(true)
                    .not()
            prefs.edit(commit = true) {
                if (restore) putBoolean(K_RELIABLE, true)
                putBoolean(K_RELIABLE_RESTORED_251, true)
            }
            _settings.value = read()
        }
        // Both recording directions are forced on once, overwriting whatever the user had set
        // before. Later launches see the flag and skip this block.
        if (!prefs.getBoolean(K_DIRECTIONS_243, false)) {
            prefs.edit(commit = true) {
                putBoolean(K_INCOMING, true)
                putBoolean(K_OUTGOING, true)
                putBoolean(K_DIRECTIONS_243, true)
            }
            _settings.value = read()
        }
        // The listener is registered only after the migrations, so their commits do not trigger
        // it; the two blocks above assign _settings themselves instead.
        prefs.registerOnSharedPreferenceChangeListener(listener)
    }

    /**
     * A fresh AppSettings() supplies the fallback for each missing key. The string sets are copied
     * with toSet() because the set that SharedPreferences returns must not be modified. The source
     * order, engine and theme are parsed from null when their key is absent, and samsungFolderUri
     * stays null.
     */
    private fun read(): AppSettings {
        val d = AppSettings()
        return AppSettings(
            autoRecordEnabled = prefs.getBoolean(K_AUTO, d.autoRecordEnabled),
            recordIncoming = prefs.getBoolean(K_INCOMING, d.recordIncoming),
            recordOutgoing = prefs.getBoolean(K_OUTGOING, d.recordOutgoing),
            excludedNumbers = prefs.getStringSet(K_EXCLUDED, null)?.toSet()
                ?: d.excludedNumbers,
            audioSourceOrder = AudioSourceOption.parseOrder(
                prefs.getString(K_SOURCES, null)
            ),
            speakerphoneDuringRecording = prefs.getBoolean(K_SPEAKER, d.speakerphoneDuringRecording),
            autoDeleteAfterDays = prefs.getInt(K_AUTO_DELETE, d.autoDeleteAfterDays),
            showSamsungRecordings = prefs.getBoolean(K_SAMSUNG, d.showSamsungRecordings),
            starredUris = prefs.getStringSet(K_STARRED, null)?.toSet() ?: d.starredUris,
            playbackBoostDefault = prefs.getFloat(K_PLAY_BOOST, d.playbackBoostDefault),
            playbackVolumeDefaultDb = prefs.getFloat(K_PLAY_VOLUME, d.playbackVolumeDefaultDb),
            recordingEngine = RecordingEngine.parse(prefs.getString(K_ENGINE, null)),
            micGainDb = prefs.getFloat(K_MIC_GAIN, d.micGainDb),
            autoLevelRecording = prefs.getBoolean(K_AUTO_LEVEL, d.autoLevelRecording),
            autoGainControl = prefs.getBoolean(K_AGC, d.autoGainControl),
            noiseSuppressor = prefs.getBoolean(K_NS, d.noiseSuppressor),
            themeMode = ThemeMode.parse(prefs.getString(K_THEME, null)),
            reliableMode = prefs.getBoolean(K_RELIABLE, d.reliableMode),
            samsungFolderUri = prefs.getString(K_SAMSUNG_FOLDER, null),
            locationTracking = prefs.getBoolean(K_LOCATION, d.locationTracking),
            textLogEnabled = prefs.getBoolean(K_TEXT_LOG, d.textLogEnabled),
            textLocation = prefs.getBoolean(K_TEXT_LOCATION, d.textLocation),
            textBackupExport = prefs.getBoolean(K_TEXT_BACKUP, d.textBackupExport),
            lockOnSound = prefs.getBoolean(K_LOCK_SOUND, d.lockOnSound),
        )
    }

    /**
     * After the commit, the snapshot is refreshed directly rather than waiting for the listener,
     * so code that reads settings.value right after a setter returns already sees the new value.
     */
    private fun write(block: (SharedPreferences.Editor) -> Unit) {
        // commit(), not apply(): the value is written synchronously
        // before the state flow is refreshed.
        prefs.edit(commit = true) { block(this) }
        _settings.value = read()
    }

    override fun setAutoRecordEnabled(enabled: Boolean) =
        write { it.putBoolean(K_AUTO, enabled) }

    override fun setRecordIncoming(enabled: Boolean) =
        write { it.putBoolean(K_INCOMING, enabled) }

    override fun setRecordOutgoing(enabled: Boolean) =
        write { it.putBoolean(K_OUTGOING, enabled) }

    /**
     * Numbers are stored in normalized form. If normalization yields an empty string, the method
     * returns without writing anything.
     */
    override fun addExcludedNumber(number: String) {
        val normalized = PhoneNumbers.normalize(number)
            .ifEmpty { return }
        write {
            it.putStringSet(K_EXCLUDED, _settings.value.excludedNumbers + normalized)
        }
    }

    override fun removeExcludedNumber(number: String) =
        write {
            // The given string is removed exactly as passed, without normalizing it. The new set
            // is built from the current snapshot, so removing an absent entry rewrites the same
            // set.
            it.putStringSet(K_EXCLUDED, _settings.value.excludedNumbers - number)
        }

    override fun setAudioSourceOrder(order: List<AudioSourceOption>) =
        write { it.putString(K_SOURCES, AudioSourceOption.serialize(order)) }

    override fun setSpeakerphoneDuringRecording(enabled: Boolean) =
        write { it.putBoolean(K_SPEAKER, enabled) }

    /**
     * Negative values are stored as 0; for example, -5 is saved as 0.
     */
    override fun setAutoDeleteAfterDays(days: Int) =
        write { it.putInt(K_AUTO_DELETE, days.coerceAtLeast(0)) }

    override fun setShowSamsungRecordings(show: Boolean) =
        write { it.putBoolean(K_SAMSUNG, show) }

    override fun setStarred(uri: String, starred: Boolean) {
        // The current set is taken from the snapshot before writing. Starring a URI that is
        // already present, or unstarring one that is absent, writes back an unchanged set.
        val current = _settings.value.starredUris
        write {
            it.putStringSet(K_STARRED, if (starred) current + uri else current - uri)
        }
    }

    /**
     * The boost is kept within 0 to 1; for example, 1.5 is stored as 1.0 and -0.2 as 0.
     */
    override fun setPlaybackBoostDefault(boost: Float) =
        write { it.putFloat(K_PLAY_BOOST, boost.coerceIn(0f, 1f)) }

    /**
     * The volume is clamped to the range from 0 to AudioAdjustment.MAX_VOLUME_DB before it is
     * stored.
     */
    override fun setPlaybackVolumeDefault(volumeDb: Float) =
        write { it.putFloat(K_PLAY_VOLUME, volumeDb.coerceIn(0f, AudioAdjustment.MAX_VOLUME_DB)) }

    /**
     * The enum name is stored, and read() turns it back into a value with RecordingEngine.parse.
     */
    override fun setRecordingEngine(engine: RecordingEngine) =
        write { it.putString(K_ENGINE, engine.name) }

    /**
     * The gain is clamped to the range RecordingProcessing allows, so out-of-range input is stored
     * as the nearest bound.
     */
    override fun setMicGainDb(gainDb: Float) =
        write { it.putFloat(K_MIC_GAIN, gainDb.coerceIn(RecordingProcessing.MIN_MIC_GAIN_DB, RecordingProcessing.MAX_MIC_GAIN_DB)) }

    override fun setAutoLevelRecording(enabled: Boolean) =
        write { it.putBoolean(K_AUTO_LEVEL, enabled) }

    override fun setAutoGainControl(enabled: Boolean) =
        write { it.putBoolean(K_AGC, enabled) }

    override fun setNoiseSuppressor(enabled: Boolean) =
        write { it.putBoolean(K_NS, enabled) }

    /**
     * The theme is stored by enum name and restored through ThemeMode.parse in read().
     */
    override fun setThemeMode(mode: ThemeMode) =
        write { it.putString(K_THEME, mode.name) }

    override fun setReliableMode(enabled: Boolean) =
        write { it.putBoolean(K_RELIABLE, enabled) }

    override fun setTextLogEnabled(enabled: Boolean) =
        write { it.putBoolean(K_TEXT_LOG, enabled) }

    override fun setTextLocation(enabled: Boolean) =
        write { it.putBoolean(K_TEXT_LOCATION, enabled) }

    override fun setLockOnSound(enabled: Boolean) =
        write { it.putBoolean(K_LOCK_SOUND, enabled) }

    override fun setTextBackupExport(enabled: Boolean) =
        write { it.putBoolean(K_TEXT_BACKUP, enabled) }

    override fun setLocationTracking(enabled: Boolean) =
        write { it.putBoolean(K_LOCATION, enabled) }

    /**
     * Passing null deletes the key instead of storing a null string, so read() returns null for
     * samsungFolderUri.
     */
    override fun setSamsungFolderUri(uri: String?) = write { editor ->
        if (uri == null) editor.remove(K_SAMSUNG_FOLDER)
        else editor.putString(K_SAMSUNG_FOLDER, uri)
    }

    /**
     * These are the preference file name and key names. Renaming one would make previously saved
     * values unreadable, because read() would fall back to the default for the new key.
     */
    companion object {
        const val FILE = "settings"
        const val K_AUTO = "auto_record"
        const val K_INCOMING = "record_incoming"
        const val K_OUTGOING = "record_outgoing"
        const val K_EXCLUDED = "excluded_numbers"
        const val K_SOURCES = "audio_source_order"
        const val K_SPEAKER = "speakerphone"
        const val K_AUTO_DELETE = "auto_delete_days"
        const val K_SAMSUNG = "show_samsung"
        const val K_STARRED = "starred_uris"
        const val K_PLAY_BOOST = "playback_boost_default"
        const val K_PLAY_VOLUME = "playback_volume_default"
        const val K_ENGINE = "recording_engine"
        const val K_MIC_GAIN = "mic_gain_db"
        const val K_AUTO_LEVEL = "auto_level_recording"
        const val K_AGC = "automatic_gain_control"
        const val K_NS = "noise_suppressor"
        const val K_THEME = "theme_mode"
        const val K_SAMSUNG_FOLDER = "samsung_folder_uri"
        const val K_RELIABLE = "reliable_mode"
        const val K_LOCATION = "location_tracking"
        const val K_TEXT_LOG = "text_log"
        const val K_TEXT_LOCATION = "text_location"
        const val K_TEXT_BACKUP = "text_backup_export"
        const val K_LOCK_SOUND = "lock_on_sound"
        // One-time migration flags, set once their migration has run.
        const val K_DIRECTIONS_243 = "directions_reset_243"
        const val K_RELIABLE_RESTORED_251 = "reliable_restored_251"
        const val K_ONBOARDING = "onboarding_completed"
    }
}
