/*
 * Immutable snapshot of what the recordings library screen renders: filter inputs, grouped
 * results, dialogs, sheets, selection and playback. Its defaults describe a loading, unfiltered
 * screen. The derived getters recompute from groups, selectedIds, playback and library on each
 * access instead of storing copies.
 */
package com.zenberex.app.presentation.recordings

import com.zenberex.app.domain.model.ConsentRequest
import com.zenberex.app.domain.model.PlaybackState
import com.zenberex.app.domain.model.Recording
import com.zenberex.app.domain.usecase.DirectionFilter
import com.zenberex.app.domain.usecase.RecordingGroup
import com.zenberex.app.domain.usecase.RecordingStats

/** UI-facing model for the library screen. */
data class RecordingsUiState(
    val groups: List<RecordingGroup> = emptyList(),
    val totalCount: Int = 0,
    val isLoading: Boolean = true,
    val query: String = "",
    val direction: DirectionFilter = DirectionFilter.All,
    val starredOnly: Boolean = false,
    val showSamsung: Boolean = true,
    val playback: PlaybackState = PlaybackState(),
    val renameDialog: RenameDialogState? = null,
    val deleteTarget: Recording? = null,
    val pendingConsent: ConsentRequest? = null,
    val errorMessage: String? = null,
    /** Transient confirmation message. */
    val infoMessage: String? = null,
    val soundSheet: SoundSheetState? = null,
    /** Whole-library aggregates. */
    val stats: RecordingStats = RecordingStats(),
    /** The ungrouped flat list, kept for resolving the now-playing recording. */
    val library: List<Recording> = emptyList(),
    /** Full-screen player sheet open state. */
    val playerPresented: Boolean = false,
    val selectedIds: Set<Long> = emptySet(),
    val bulkDeleteConfirm: Boolean = false,
) {
    /**
     * Selection mode follows from a non-empty selection, so emptying selectedIds exits it with no
     * separate flag to keep in sync.
     */
    val selectionMode: Boolean get() = selectedIds.isNotEmpty()
    /**
     * Only ids present in groups resolve here; an id absent from groups stays in selectedIds but
     * yields nothing.
     */
    val selectedRecordings: List<Recording>
        get() = groups.flatMap { it.recordings }.filter { it.id in selectedIds }

    /**
     * Flattened in group order; each access builds a new list.
     */
    val recordings: List<Recording>
        get() = groups.flatMap { it.recordings }

    /** The recording currently loaded in the player. */
    val nowPlaying: Recording?
        get() {
            // Returns null when nothing is loaded. The lookup searches library rather than groups,
            // so a recording missing from groups still resolves.
            val id = playback.recordingId ?: return null
            return library.firstOrNull { it.id == id }
        }
}
