/*
 * Turns on the loudspeaker for call audio and later undoes only the change it made itself.
 * enable() records whether the speaker was already on and sets changed only when it switched the
 * routing. restore() reads both fields, so it must come after enable() and does nothing otherwise.
 * Errors from AudioManager are logged, not thrown.
 */
package com.zenberex.app.data.service

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject

/**
 * Switches call audio to the loudspeaker and puts the previous routing back
 * afterwards.
 */
class SpeakerphoneController @Inject constructor(
    @ApplicationContext context: Context,
) {

    private val audioManager = context.getSystemService(AudioManager::class.java)!!

    /**
     * Set only when enable() switched the routing; restore() uses it as its guard.
     */
    private var changed = false
    private var previousSpeakerOn = false

    fun enable() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val current = audioManager.communicationDevice
                // A null current device counts as not on the speaker.
                previousSpeakerOn = current?.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
                if (previousSpeakerOn) return
                val speaker = audioManager.availableCommunicationDevices
                    .firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
                // A missing built-in speaker or a false result from setCommunicationDevice leaves
                // changed false, which triggers the fallback below.
                changed = speaker?.let(audioManager::setCommunicationDevice) == true
                // Fall back to the legacy speakerphone flag when the
                // communication device could not be set.
                if (!changed) changed = legacySpeaker(on = true)
            } else {
                @Suppress("DEPRECATION")
                previousSpeakerOn = audioManager.isSpeakerphoneOn
                if (!previousSpeakerOn) changed = legacySpeaker(on = true)
            }
        } catch (e: RuntimeException) {
            Log.w(TAG, "Could not switch on speakerphone", e)
        }
    }

    /** Put the audio back as it was. Idempotent. */
    fun restore() {
        if (!changed) return
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                audioManager.clearCommunicationDevice()
            }
            // Whenever changed is true, previousSpeakerOn is false on both paths, so this turns
            // the legacy flag off.
            legacySpeaker(previousSpeakerOn)
        } catch (e: RuntimeException) {
            Log.w(TAG, "Could not restore speakerphone", e)
        } finally {
            // Reset even when restoring fails, so a repeated call returns at once.
            changed = false
        }
    }

    private fun legacySpeaker(on: Boolean): Boolean {
        @Suppress("DEPRECATION") audioManager.isSpeakerphoneOn = on
        return true
    }

    private companion object { const val TAG = "Speakerphone" }
}
