package com.zenberex.app.domain.model

/** Player UI state. */
data class PlaybackState(
    val recordingId: Long? = null,
    val isPlaying: Boolean = false,
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    val error: String? = null,
    val channelCount: Int = 1,
    val effectsSupport: EffectsSupport = EffectsSupport.Unknown
)
