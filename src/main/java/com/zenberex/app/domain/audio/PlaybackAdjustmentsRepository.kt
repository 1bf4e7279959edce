package com.zenberex.app.domain.audio

/** Remembers the playback adjustment chosen for each recording, keyed by its uri. */
interface PlaybackAdjustmentsRepository {
    /** The saved adjustment, or null when none is saved. */
    fun get(uri: String): AudioAdjustment?
    fun set(uri: String, adjustment: AudioAdjustment)
    fun clear(uri: String)
}
