/*
 * Keeps one serialized adjustment per recording in a private preferences file, keyed by the
 * recording's URI string.
 */
package com.zenberex.app.data.audio

import android.content.Context
import androidx.core.content.edit
import com.zenberex.app.domain.audio.AudioAdjustment
import com.zenberex.app.domain.audio.PlaybackAdjustmentsRepository
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class SharedPrefsPlaybackAdjustments @Inject constructor(
    @ApplicationContext context: Context,
) : PlaybackAdjustmentsRepository {

    private val prefs = context.getSharedPreferences("playback_adjustments", Context.MODE_PRIVATE)

    /**
     * An absent key hands null to parse, which decides what an unset recording yields.
     */
    override fun get(uri: String): AudioAdjustment? =
        AudioAdjustment.parse(prefs.getString(uri, null))

    /**
     * Values are normalized before storing; edit applies the change asynchronously.
     */
    override fun set(uri: String, adjustment: AudioAdjustment) =
        prefs.edit { putString(uri, adjustment.normalized().serialize()) }

    /**
     * Removes only this URI's entry.
     */
    override fun clear(uri: String) =
        prefs.edit { remove(uri) }
}
