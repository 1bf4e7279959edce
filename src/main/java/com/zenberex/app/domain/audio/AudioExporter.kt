package com.zenberex.app.domain.audio

import com.zenberex.app.domain.model.Recording

/** Writes a copy of a recording with a playback adjustment baked in. */
interface AudioExporter {
    /** Exports an adjusted copy and returns it as a new recording. */
    suspend fun exportAdjusted(recording: Recording, adjustment: AudioAdjustment): Result<Recording>

    /** Number of audio channels in [recording]. */
    suspend fun channelCount(recording: Recording): Int
}
