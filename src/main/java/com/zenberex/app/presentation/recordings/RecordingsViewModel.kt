package com.zenberex.app.presentation.recordings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zenberex.app.data.location.CallLocationStore
import com.zenberex.app.data.setup.RequiredSetupChecker
import com.zenberex.app.domain.audio.AudioAdjustment
import com.zenberex.app.domain.audio.AudioExporter
import com.zenberex.app.domain.audio.PlaybackAdjustmentsRepository
import com.zenberex.app.domain.location.CallLocation
import com.zenberex.app.domain.model.MutationResult
import com.zenberex.app.domain.model.Recording
import com.zenberex.app.domain.model.RecordingSource
import com.zenberex.app.domain.player.AudioPlayer
import com.zenberex.app.domain.settings.SettingsRepository
import com.zenberex.app.domain.setup.SetupProgress
import com.zenberex.app.domain.setup.SetupStep
import com.zenberex.app.domain.usecase.DeleteRecordingUseCase
import com.zenberex.app.domain.usecase.DirectionFilter
import com.zenberex.app.domain.usecase.FilterRecordingsUseCase
import com.zenberex.app.domain.usecase.ObserveRecordingsUseCase
import com.zenberex.app.domain.usecase.RecordingFilter
import com.zenberex.app.domain.usecase.RefreshRecordingsUseCase
import com.zenberex.app.domain.usecase.RenameOutcome
import com.zenberex.app.domain.usecase.RecordingStats
import com.zenberex.app.domain.usecase.RenameRecordingUseCase
import com.zenberex.app.presentation.location.PlayRequests
import dagger.hilt.android.lifecycle.HiltViewModel
import java.time.Clock
import java.time.LocalDate
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The setup checker and location store are optional; without them setupProgress covers every step
 * and locations stays empty.
 */
@HiltViewModel
class RecordingsViewModel @Inject constructor(
    observeRecordings: ObserveRecordingsUseCase,
    private val refreshRecordings: RefreshRecordingsUseCase,
    private val renameRecording: RenameRecordingUseCase,
    private val deleteRecording: DeleteRecordingUseCase,
    private val filterRecordings: FilterRecordingsUseCase,
    private val settingsRepository: SettingsRepository,
    private val player: AudioPlayer,
    private val adjustments: PlaybackAdjustmentsRepository,
    private val exporter: AudioExporter,
    private val clock: Clock,
    private val requiredSetup: RequiredSetupChecker? = null,
    private val locationStore: CallLocationStore? = null
) : ViewModel() {

    /** Call locations keyed by recording URI. Eager so the map is ready for
     * the first paint; empty when no location store is bound. */
    val locations: StateFlow<Map<String, CallLocation>> =
        locationStore?.all
            ?.map { all -> all.associateBy { it.recordingUri } }
            ?.stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())
            ?: MutableStateFlow(emptyMap())

    /**
     * Live readiness of the required setup steps. Without a checker, the
     * progress is built from every [SetupStep].
     */
    val setupProgress: StateFlow<SetupProgress> =
        requiredSetup?.progress
            ?: MutableStateFlow(SetupProgress.of(SetupStep.entries.toSet()))

    private val _uiState = MutableStateFlow(RecordingsUiState())
    val uiState: StateFlow<RecordingsUiState> = _uiState.asStateFlow()

    /** Current search text and filter chips. */
    private val filter = MutableStateFlow(RecordingFilter())

    /** Action to re-run once the user grants the consent prompt we pushed,
     *  so a confirmed delete/rename resumes without a second tap. */
    private var retryAfterConsent: (suspend () -> Unit)? = null

    init {
        // Rebuild the library whenever the mirror emits or the filter changes,
        // and mirror the player's state into the now-playing fields.
        viewModelScope.launch {
            // Any emission from the mirror, the settings or the filter rebuilds the whole library
            // state. Stars come from the settings' starred URIs, and the Samsung inclusion from
            // the settings always overrides the filter's own value.
            combine(observeRecordings(), settingsRepository.settings, filter) { list, settings, q ->
                val withStars = list.map { it.copy(starred = it.uri in settings.starredUris) }
                // Samsung inclusion always follows the app settings.
                val effective = q.copy(
                    includeSamsung = settings.showSamsungRecordings,
                )
                val samsungHidden = !effective.includeSamsung
                // The first value is the filtered, grouped view. The second is the full library,
                // with Samsung rows hidden only when the settings hide them; totalCount and the
                // stats count this list, not the filtered groups.
                Triple(
                    filterRecordings(withStars, effective, clock.zone),
                    withStars.filterNot { samsungHidden && it.source == RecordingSource.Samsung },
                    effective,
                )
            }.collect { (groups, library, q) ->
                _uiState.update { state ->
                    state.copy(
                        groups = groups,
                        totalCount = library.size,
                        isLoading = false,
                        query = q.query,
                        direction = q.direction,
                        starredOnly = q.starredOnly,
                        showSamsung = q.includeSamsung,
                        selectedIds = state.selectedIds.intersect(
                            groups.flatMapTo(mutableSetOf()) { g -> g.recordings.map { it.id } },
                        ),
                        stats = RecordingStats.from(library, LocalDate.now(clock), clock.zone),
                        library = library,
                    )
                }
            }
        }
        viewModelScope.launch {
            // A null player error leaves any existing error message in place rather than clearing
            // it.
            player.state.collect { p ->
                _uiState.update { s ->
                    s.copy(
                        playback = p,
                        errorMessage = p.error ?: s.errorMessage
                    )
                }
            }
        }
    }

    /**
     * Honour a pending "play this file" request: open the player for the
     * matching recording and clear the request so it can't retrigger. Does
     * nothing while the target isn't in the library yet.
     */
    fun consumePlayRequest() {
        // The request stays pending until its recording appears in the library, so a later call
        // can still honour it.
        val uri = PlayRequests.pending.value ?: return
        val recording = _uiState.value.library.firstOrNull { it.uri == uri } ?: return
        // Cleared before opening so it can't fire again.
        PlayRequests.pending.value = null
        onOpenPlayer(recording)
    }

    /** Re-query required-setup readiness. */
    fun refreshSetup() {
        // Does nothing when no checker is bound.
        requiredSetup?.refresh()
    }

    /** Refresh the recordings list. */
    fun refresh() {
        viewModelScope.launch { refreshRecordings() }
    }

    /** Update the search text. */
    fun onQueryChange(query: String) {
        filter.update { it.copy(query = query) }
    }

    fun onDirectionFilter(direction: DirectionFilter) {
        filter.update { it.copy(direction = direction) }
    }

    /** Toggle the "starred only" scope pill. */
    fun onStarredOnlyToggle() {
        filter.update { it.copy(starredOnly = !it.starredOnly) }
    }

    /**
     * Flip the starred flag on [recording], keyed by its URI.
     * See [SettingsRepository].
     */
    fun onStarToggle(recording: Recording) {
        // Uses the starred flag on the passed row, so the toggle reflects the state that row was
        // built from.
        settingsRepository.setStarred(recording.uri, !recording.starred)
    }

    // ----- Playback transport ---------------------------------------------

    /**
     * The row's play action: start (setting the recording's saved sound
     * adjustment first), pause, or resume — see [AudioPlayer.playOrToggle].
     */
    fun onPlayPauseClick(recording: Recording) {
        // A fresh play (nothing loaded, or a different track) picks up this
        // recording's saved adjustment; pausing/resuming the loaded track
        // leaves the live processors alone so in-flight edits survive.
        if (_uiState.value.playback.recordingId != recording.id) {
            // Set before playOrToggle so the new track starts with its own adjustment rather than
            // the previous track's.
            player.setAdjustment(adjustmentFor(recording))
        }
        player.playOrToggle(recording)
    }

    /** The saved sound adjustment for [recording], or the settings baseline. */
    fun adjustmentFor(recording: Recording): AudioAdjustment =
        adjustments.get(recording.uri) ?: settingsRepository.settings.value.defaultAdjustment

    /** Scrub the active recording to [positionMs]. */
    fun onSeek(recording: Recording, positionMs: Long) {
        // Seeks for any other recording are ignored.
        if (_uiState.value.playback.recordingId == recording.id) {
            player.seekTo(positionMs)
        }
    }

    /**
     * Jump the active recording's position by [deltaMs], clamped to the
     * playable range.
     */
    fun onSkip(deltaMs: Long) {
        val playback = _uiState.value.playback
        if (playback.recordingId == null) return
        // Prefer the player's duration, then the recording's stored duration, else leave the upper
        // end unbounded. For example, with a 60000 ms duration, 58000 + 10000 seeks to 60000, and
        // 5000 - 10000 seeks to 0.
        val duration = playback.durationMs.takeIf { it > 0 }
            ?: _uiState.value.nowPlaying?.durationMs
            ?: Long.MAX_VALUE
        player.seekTo((playback.positionMs + deltaMs).coerceIn(0L, duration))
    }

    /**
     * Open the full-screen player on [recording].
     *
     * If that recording isn't the active one yet this also starts it (so the
     * player isn't empty), exactly as a row play action would.
     */
    fun onOpenPlayer(recording: Recording) {
        // Only a recording that isn't active is started. Calling the play action on the active one
        // would toggle it and pause playback just by opening the player.
        if (_uiState.value.playback.recordingId != recording.id) {
            onPlayPauseClick(recording)
        }
        // Present the full-screen player.
        _uiState.update {
            it.copy(
                playerPresented = true
            )
        }
    }

    /** Present the player again if a recording is loaded; playback is untouched. */
    fun onShowPlayer() {
        // Stays or becomes hidden when nothing is loaded.
        _uiState.update { it.copy(playerPresented = it.playback.recordingId != null) }
    }

    /**
     * Close the full-screen player. Playback continues.
     */
    fun onPlayerDismiss() {
        _uiState.update {
            it.copy(
                playerPresented = false
            )
        }
    }

    // ----- Per-playback sound-adjustment editor ---------------------------

    /**
     * Open the sound editor for [recording]: load its saved (or default)
     * adjustment and its channel count. Adjustments apply to playback only;
     * the source file is never modified.
     *
     * When [recording] is the one playing, the sheet reads mono/stereo from the
     * player's live state; otherwise it queries the exporter in the background.
     */
    fun onSoundClick(recording: Recording) {
        val saved = adjustments.get(recording.uri)
        val playback = _uiState.value.playback
        // Whether this sheet is for the track that is currently loaded.
        val playingThis = playback.recordingId == recording.id
        // adjusted only records that a saved entry exists, even if it equals the default.
        val loadedAdjustment = saved ?: settingsRepository.settings.value.defaultAdjustment
        // Open immediately; for a track that isn't loaded the channel count
        // starts at 1 and is filled in once the exporter reports it.
        _uiState.update {
            it.copy(
                soundSheet = SoundSheetState(
                    recording = recording,
                    adjustment = loadedAdjustment,
                    adjusted = saved != null,
                    channelCount = if (playingThis) playback.channelCount else 1
                )
            )
        }
        if (!playingThis) {
            viewModelScope.launch {
                val count = exporter.channelCount(recording)
                // Apply the count only if the sheet still shows this recording. If it was closed
                // or switched to another row meanwhile, the late result is dropped.
                _uiState.update { s ->
                    s.copy(
                        soundSheet = s.soundSheet
                            ?.takeIf { it.recording.id == recording.id }
                            ?.copy(channelCount = count)
                            ?: s.soundSheet
                    )
                }
            }
        }
    }

    /** Preview a slider/toggle change live (does not persist, see commit). */
    fun onAdjustmentChange(adjustment: AudioAdjustment) {
        val sheet = _uiState.value.soundSheet ?: return
        // The normalized value is what both the sheet and the live player see, so a later commit
        // saves exactly what was heard.
        val normalized = adjustment.normalized()
        _uiState.update {
            it.copy(
                soundSheet = sheet.copy(adjustment = normalized)
            )
        }
        // Only the record that's actually playing gets live tweaks; editing a
        // different row's sound simply updates the sheet's local value and the
        // player picks up that row's settings the next time it loads.
        if (_uiState.value.playback.recordingId == sheet.recording.id) {
            player.setAdjustment(normalized)
        }
    }

    /** Persist the current draft for this recording. */
    fun onAdjustmentCommit() {
        val sheet = _uiState.value.soundSheet ?: return
        // Saves the current draft, which is already normalized by onAdjustmentChange.
        adjustments.set(sheet.recording.uri, sheet.adjustment)
        _uiState.update {
            it.copy(
                soundSheet = sheet.copy(adjusted = true)
            )
        }
    }

    /** Restore plain playback: clear the saved adjustment, reset the draft. */
    fun onAdjustmentReset() {
        val sheet = _uiState.value.soundSheet ?: return
        adjustments.clear(sheet.recording.uri)
        val defaults = settingsRepository.settings.value.defaultAdjustment
        _uiState.update {
            it.copy(
                soundSheet = sheet.copy(
                    adjustment = defaults,
                    adjusted = false
                )
            )
        }
        // Only the active track's live processors are reset; other rows pick up the default on
        // their next load.
        if (_uiState.value.playback.recordingId == sheet.recording.id) {
            player.setAdjustment(defaults)
        }
    }

    /** Close the sound editor (playback keeps its current processors). */
    fun onSoundSheetDismiss() {
        _uiState.update { it.copy(soundSheet = null) }
    }

    /**
     * Save an adjusted copy of this recording with the sound adjustments
     * applied, leaving the source untouched. Reports the outcome, then
     * refreshes the mirror so the new row shows.
     */
    fun onExportAdjusted() {
        val sheet = _uiState.value.soundSheet ?: return
        // The exporting flag is set before the coroutine starts, so a second tap while saving is
        // ignored.
        if (sheet.exporting) return
        _uiState.update { it.copy(soundSheet = sheet.copy(exporting = true)) }
        viewModelScope.launch {
            val result = exporter.exportAdjusted(sheet.recording, sheet.adjustment)
            _uiState.update { s ->
                val open = s.soundSheet?.copy(exporting = false)
                result.fold(
                    onSuccess = {
                        s.copy(
                            infoMessage = "Saved \"${it?.name ?: "adjusted copy"}\"",
                            soundSheet = open
                        )
                    },
                    onFailure = {
                        s.copy(
                            errorMessage = "Could not save adjusted copy: ${it.message.orEmpty()}",
                            soundSheet = open
                        )
                    }
                )
            }
            // Pick up the new file.
            refreshRecordings()
        }
    }

    /** Acknowledge a just-shown info line (export confirmation). */
    fun onInfoShown() {
        _uiState.update { it.copy(infoMessage = null) }
    }

    // ----- Rename ---------------------------------------------------------

    fun onRenameClick(recording: Recording) {
        // Strip only a trailing ".extension"; a name without it is offered unchanged.
        val base = recording.name.removeSuffix(".${recording.extension}")
        _uiState.update {
            it.copy(renameDialog = RenameDialogState(recording = recording, text = base))
        }
    }

    fun onRenameTextChange(text: String) {
        // Any edit clears the previous validation error.
        _uiState.update { s ->
            s.copy(renameDialog = s.renameDialog?.copy(text = text, error = null))
        }
    }

    fun onRenameDismiss() {
        _uiState.update { it.copy(renameDialog = null) }
    }

    fun onRenameConfirm() {
        val dialog = _uiState.value.renameDialog ?: return
        viewModelScope.launch { performRename(dialog.recording, dialog.text) }
    }

    private suspend fun performRename(recording: Recording, newName: String) {
        // An invalid name keeps the dialog open with the reason. Once the use case returns Done
        // the dialog closes before the result is handled, and a consent retry reruns the same
        // rename.
        when (val outcome = renameRecording(recording, newName)) {
            is RenameOutcome.Invalid -> _uiState.update {
                it.copy(renameDialog = it.renameDialog?.copy(error = outcome.reason))
            }
            is RenameOutcome.Done -> {
                _uiState.update { it.copy(renameDialog = null) }
                handleResult(outcome.result) { performRename(recording, newName) }
            }
        }
    }

    // ----- Delete ---------------------------------------------------------

    fun onDeleteClick(recording: Recording) {
        _uiState.update { it.copy(deleteTarget = recording) }
    }

    fun onDeleteDismiss() {
        _uiState.update { it.copy(deleteTarget = null) }
    }

    fun onDeleteConfirm() {
        val target = _uiState.value.deleteTarget ?: return
        _uiState.update { it.copy(deleteTarget = null) }
        // Release the file before trashing it.
        if (_uiState.value.playback.recordingId == target.id) player.stop()
        viewModelScope.launch { performDelete(target) }
    }

    private suspend fun performDelete(recording: Recording) {
        val result = deleteRecording(recording)
        // Drop the starred flag for a recording that's gone for good.
        if (result == MutationResult.Success && recording.starred) {
            settingsRepository.setStarred(recording.uri, false)
        }
        handleResult(result) { performDelete(recording) }
    }

    // ----- Multi-select ---------------------------------------------------

    /** Enter selection mode with [recording] picked (long-press a row). */
    fun onLongPress(recording: Recording) {
        _uiState.update { it.copy(selectedIds = it.selectedIds + recording.id) }
    }

    /** Toggle whether [recording] is part of the selection (tap in mode). */
    fun onToggleSelected(recording: Recording) {
        _uiState.update { s ->
            val next = if (recording.id in s.selectedIds) {
                s.selectedIds - recording.id
            } else {
                s.selectedIds + recording.id
            }
            s.copy(selectedIds = next)
        }
    }

    /** Select every visible (filtered) recording, or clear if all are picked. */
    fun onSelectAll() {
        _uiState.update { s ->
            val ids = s.recordings.map { it.id }.toSet()
            // With no visible rows containsAll is true, so the selection is cleared.
            val next = if (s.selectedIds.containsAll(ids)) emptySet() else ids
            s.copy(selectedIds = next)
        }
    }

    /** Drop the whole selection and leave selection mode. */
    fun onClearSelection() {
        // Also closes a pending bulk-delete confirmation.
        _uiState.update { it.copy(selectedIds = emptySet(), bulkDeleteConfirm = false) }
    }

    /** Open the bulk-delete confirmation for the current selection. */
    fun onDeleteSelectedClick() {
        // Only opens while in selection mode; otherwise it stays closed.
        _uiState.update { it.copy(bulkDeleteConfirm = it.selectionMode) }
    }

    fun onBulkDeleteDismiss() {
        _uiState.update { it.copy(bulkDeleteConfirm = false) }
    }

    /**
     * Delete the whole selection in one confirmation (see
     * [DeleteRecordingUseCase.many]). Leaves selection mode regardless of the
     * outcome; a consent prompt, if it appears, resumes the bulk delete via
     * [onConsentResult].
     */
    fun onBulkDeleteConfirm() {
        // Capture the targets before the selection is cleared below, since selectedRecordings is
        // read from that selection.
        val targets = _uiState.value.selectedRecordings
        _uiState.update { it.copy(bulkDeleteConfirm = false, selectedIds = emptySet()) }
        // The dialog and selection are cleared even when nothing was selected.
        if (targets.isEmpty()) return
        // Release the file we're about to trash.
        if (targets.any { it.id == _uiState.value.playback.recordingId }) player.stop()
        viewModelScope.launch {
            val result = deleteRecording.many(targets)
            // Drop the starred flags for the files that are now gone.
            if (result == MutationResult.Success) {
                targets.filter { it.starred }.forEach { settingsRepository.setStarred(it.uri, false) }
            }
            // The retry repeats the bulk delete with the same targets and clears their stars only
            // if that second attempt reports success.
            handleResult(result) {
                if (deleteRecording.many(targets) == MutationResult.Success) {
                    targets.filter { it.starred }.forEach { settingsRepository.setStarred(it.uri, false) }
                }
            }
        }
    }

    // ----- Consent --------------------------------------------------------

    fun onConsentResult(granted: Boolean) {
        // Take the pending consent and retry, and clear both before launching, so a repeated
        // callback cannot run the same retry twice.
        val consent = _uiState.value.pendingConsent
        val retry = retryAfterConsent
        retryAfterConsent = null
        _uiState.update { it.copy(pendingConsent = null) }
        viewModelScope.launch {
            if (granted) {
                // A delete request is carried out by the system itself; only a write is retried.
                if (consent?.retryAfterGrant != false) retry?.invoke()
                refreshRecordings()
            } else if (consent != null) {
                // A decline with no pending consent shows no message.
                _uiState.update { it.copy(errorMessage = "Couldn't complete — permission was declined.") }
            }
        }
    }

    fun onErrorShown() {
        _uiState.update { it.copy(errorMessage = null) }
    }

    // ----- internals ------------------------------------------------------

    /** Surface a consent prompt or an error, or do nothing on success. */
    private fun handleResult(result: MutationResult, retry: suspend () -> Unit) {
        // Only one retry is held at a time; a later RequiresConsent replaces an earlier one.
        when (result) {
            MutationResult.Success -> Unit
            is MutationResult.Failure -> _uiState.update { it.copy(errorMessage = result.message) }
            is MutationResult.RequiresConsent -> {
                retryAfterConsent = retry
                _uiState.update { it.copy(pendingConsent = result.request) }
            }
        }
    }

    /**
     * Stop playback so the player doesn't outlive this screen's state.
     */
    override fun onCleared() {
        // Release the player when the view model goes away.
        player.stop()
        super.onCleared()
    }
}
