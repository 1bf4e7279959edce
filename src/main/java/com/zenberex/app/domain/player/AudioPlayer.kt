package com.zenberex.app.domain.player

import com.zenberex.app.domain.audio.AudioAdjustment
import com.zenberex.app.domain.model.PlaybackState
import com.zenberex.app.domain.model.Recording
import kotlinx.coroutines.flow.StateFlow

/**
 * Playback of recordings, exposed to presentation as an observable [state].
 */
interface AudioPlayer {

    /**
     * A StateFlow always holds a value, so new collectors get the current playback state
     * immediately.
     */
    val state: StateFlow<PlaybackState>

    /** Starts [recording], or toggles play/pause if it is already the current item. */
    fun playOrToggle(recording: Recording)

    fun pause()

    fun stop()

    /** Seeks within the current file. */
    fun seekTo(positionMs: Long)

    /** Applies an audio adjustment to playback. */
    fun setAdjustment(adjustment: AudioAdjustment)

    /** Releases the underlying player. */
    fun release()
}
