package com.zenberex.app.presentation.recordings

import com.zenberex.app.domain.model.PlaybackState
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

private class RecordingsViewModelPlaybackCollector(
    private val viewModel: RecordingsViewModel,
) : FlowCollector<PlaybackState> {
    override suspend fun emit(playback: PlaybackState) {
        viewModel._uiState.update { state ->
            state.copy(playback = playback, errorMessage = playback.error ?: state.errorMessage)
        }
    }
}
