package com.zenberex.app.presentation.settings

import android.content.Context
import android.content.Intent
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zenberex.app.data.location.CallLocationStore
import com.zenberex.app.data.service.CallMonitorController
import com.zenberex.app.data.setup.RequiredSetupChecker
import com.zenberex.app.data.texts.IncomingTextLogger
import com.zenberex.app.data.texts.TextLogStore
import com.zenberex.app.domain.location.CallLocation
import com.zenberex.app.domain.model.AudioSourceOption
import com.zenberex.app.domain.repository.RecordingsRepository
import com.zenberex.app.domain.settings.AppSettings
import com.zenberex.app.domain.settings.SettingsRepository
import com.zenberex.app.domain.settings.ThemeMode
import com.zenberex.app.domain.setup.SetupCoordinator
import com.zenberex.app.domain.texts.IncomingText
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Settings and Themes: exposes [settings] and one action per setting those screens change, each
 * with its side effects: the call monitor is synced after auto-record / reliable-mode changes, the
 * setup checker refreshed after feature toggles, the library refreshed or the Samsung folder
 * rescanned, the inbox imported when the text log is turned on.
 */
@HiltViewModel
class SettingsViewModel @Inject constructor(
    private val repository: SettingsRepository,
    private val monitor: CallMonitorController,
    // Injected as the checked-in factory has it; onboarding itself is evaluated by MainViewModel.
    @Suppress("unused") private val setup: SetupCoordinator,
    private val recordings: RecordingsRepository,
    @ApplicationContext private val context: Context,
    private val checker: RequiredSetupChecker,
    private val locationStore: CallLocationStore,
    private val textStore: TextLogStore,
    private val textLogger: IncomingTextLogger,
) : ViewModel() {

    val settings: StateFlow<AppSettings> = repository.settings

    /** Stored call locations and logged texts, counted on the "clear" / "delete" rows. */
    val locations: StateFlow<List<CallLocation>> = locationStore.all
    val texts: StateFlow<List<IncomingText>> = textStore.all

    /** Whether this device offers the platform capture effects. */
    val agcAvailable: Boolean = runCatching { AutomaticGainControl.isAvailable() }.getOrDefault(false)
    val nsAvailable: Boolean = runCatching { NoiseSuppressor.isAvailable() }.getOrDefault(false)

    val audioActions = AudioSettingsActions(
        onDefaultBoost = repository::setPlaybackBoostDefault,
        onDefaultVolume = repository::setPlaybackVolumeDefault,
        onEngine = repository::setRecordingEngine,
        onMicGain = repository::setMicGainDb,
        onAutoLevel = repository::setAutoLevelRecording,
        onAgc = repository::setAutoGainControl,
        onNs = repository::setNoiseSuppressor,
    )

    fun setAutoRecord(enabled: Boolean) {
        repository.setAutoRecordEnabled(enabled)
        monitor.sync("settings")
        checker.refresh()
    }

    fun setRecordIncoming(enabled: Boolean) = repository.setRecordIncoming(enabled)

    fun setRecordOutgoing(enabled: Boolean) = repository.setRecordOutgoing(enabled)

    fun addExcludedNumber(number: String) {
        number.trim().takeIf { it.isNotEmpty() }?.let(repository::addExcludedNumber)
    }

    fun removeExcludedNumber(number: String) = repository.removeExcludedNumber(number)

    fun setAudioSourceOrder(order: List<AudioSourceOption>) = repository.setAudioSourceOrder(order)

    fun setSpeakerphone(enabled: Boolean) = repository.setSpeakerphoneDuringRecording(enabled)

    fun setAutoDeleteDays(days: Int) = repository.setAutoDeleteAfterDays(days)

    fun setShowSamsung(show: Boolean) {
        repository.setShowSamsungRecordings(show)
        viewModelScope.launch { runCatching { recordings.refresh() } }
    }

    /** A folder picked with the SAF tree picker (null clears it): keeps the read grant and rescans. */
    fun setSamsungFolder(uri: Uri?) {
        val flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        settings.value.samsungFolderUri?.takeIf { it != uri?.toString() }?.let { old ->
            runCatching { context.contentResolver.releasePersistableUriPermission(Uri.parse(old), flags) }
        }
        uri?.let { runCatching { context.contentResolver.takePersistableUriPermission(it, flags) } }
        repository.setSamsungFolderUri(uri?.toString())
        viewModelScope.launch { runCatching { recordings.rescanSamsung() } }
    }

    fun setReliableMode(enabled: Boolean) {
        repository.setReliableMode(enabled)
        monitor.sync("settings")
    }

    fun setLocationTracking(enabled: Boolean) {
        repository.setLocationTracking(enabled)
        checker.refresh()
    }

    fun clearLocationHistory() = locationStore.clear()

    /** Turning the log on also imports the texts already in the inbox. */
    fun setTextLog(enabled: Boolean) {
        repository.setTextLogEnabled(enabled)
        checker.refresh()
        if (enabled) viewModelScope.launch { textLogger.importInbox() }
    }

    fun deleteTextLog() = textStore.deleteAll()

    fun setTextLocation(enabled: Boolean) = repository.setTextLocation(enabled)

    fun setTextBackupExport(enabled: Boolean) = repository.setTextBackupExport(enabled)

    fun setLockOnSound(enabled: Boolean) = repository.setLockOnSound(enabled)

    fun setTheme(mode: ThemeMode) = repository.setThemeMode(mode)
}
