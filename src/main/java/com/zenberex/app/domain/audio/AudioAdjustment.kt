package com.zenberex.app.domain.audio

import kotlin.math.roundToInt

/**
 * Per-recording playback adjustment, shown in the sound sheet and applied by the player
 * and by the adjusted-copy export.
 *
 *  - [boostQuietVoice] 0..1 (5 % steps) drives the automatic leveler; 0 turns it off.
 *  - [volumeDb] 0..15 dB of output gain.
 *  - [otherCallerDb] / [myVoiceDb] −12..18 dB per side of a stereo recording
 *    (left = other caller, right = my voice), exchanged by [swapChannels].
 */
data class AudioAdjustment(
    val boostQuietVoice: Float = 0f,
    val volumeDb: Float = 0f,
    val otherCallerDb: Float = 0f,
    val myVoiceDb: Float = 0f,
    val swapChannels: Boolean = false,
) {
    /** The same adjustment with every value inside its range and the boost on a 5 % step. */
    fun normalized(): AudioAdjustment = copy(
        boostQuietVoice = (boostQuietVoice.coerceIn(0f, 1f) * 20).roundToInt() / 20f,
        volumeDb = volumeDb.coerceIn(0f, MAX_VOLUME_DB),
        otherCallerDb = otherCallerDb.coerceIn(MIN_CHANNEL_DB, MAX_CHANNEL_DB),
        myVoiceDb = myVoiceDb.coerceIn(MIN_CHANNEL_DB, MAX_CHANNEL_DB),
    )

    /** True when playing or exporting with this adjustment changes nothing (the swap only swaps gains). */
    fun isNeutral(): Boolean = boostQuietVoice == 0f && volumeDb == 0f && otherCallerDb == 0f && myVoiceDb == 0f

    fun serialize(): String =
        listOf(boostQuietVoice, volumeDb, otherCallerDb, myVoiceDb, if (swapChannels) 1f else 0f)
            .joinToString(";")

    /** The processing chain that plays or exports this adjustment on [channels] channels. */
    fun toProcessingParams(channels: Int): ProcessingParams {
        val sides = if (swapChannels) listOf(myVoiceDb, otherCallerDb) else listOf(otherCallerDb, myVoiceDb)
        return ProcessingParams(
            channelGainsDb = if (channels >= 2) sides else emptyList(),
            leveler = levelerFor(boostQuietVoice),
            outputGainDb = volumeDb,
        )
    }

    companion object {
        const val MAX_VOLUME_DB = 15f
        const val MIN_CHANNEL_DB = -12f
        const val MAX_CHANNEL_DB = 18f

        /** Reads [serialize]'s form; null when nothing (or nothing readable) is stored. */
        fun parse(raw: String?): AudioAdjustment? {
            val v = raw?.split(';')?.map { it.toFloatOrNull() ?: return null } ?: return null
            if (v.size != 5) return null
            return AudioAdjustment(v[0], v[1], v[2], v[3], v[4] != 0f).normalized()
        }

        /**
         * The leveler for a boost strength 0..1: quiet speech is raised toward a target level by up
         * to 24 dB at full strength, loud passages are pulled down; null (off) at 0.
         */
        fun levelerFor(strength: Float): LevelerCurve? {
            val s = strength.coerceIn(0f, 1f)
            if (s <= 0f) return null
            return LevelerCurve(targetDb = -20f, maxBoostDb = 24f * s, maxCutDb = 12f * s, gateDb = -60f)
        }
    }
}
