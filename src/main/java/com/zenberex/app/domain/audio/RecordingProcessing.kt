package com.zenberex.app.domain.audio

/**
 * Live call-recording capture settings the user can tune.
 *
 *  - [micGainDb] adjusts the microphone gain.
 *  - [autoLevel] enables the automatic leveler.
 *  - [autoGainControl] / [noiseSuppressor] request automatic gain control and
 *    noise suppression (off by default).
 */
data class RecordingProcessing(
    val micGainDb: Float = 0f,
    val autoLevel: Boolean = true,
    val autoGainControl: Boolean = false,
    val noiseSuppressor: Boolean = false,
) {
    /** The mic-tuning parameters the live capture actually applies. */
    fun toProcessingParams(): ProcessingParams = ProcessingParams(
        preGainDb = micGainDb.coerceIn(MIN_MIC_GAIN_DB, MAX_MIC_GAIN_DB),
        highPassHz = RECORD_HIGH_PASS_HZ,
        leveler = if (autoLevel) AudioAdjustment.levelerFor(AUTO_LEVEL_STRENGTH) else null,
    )

    companion object {
        // Moderate leveler strength used when auto-level is on.
        const val AUTO_LEVEL_STRENGTH = 0.5f

        // Manual gain range and the gentle cut that removes rumble / handling
        // noise below the voice band.
        const val MIN_MIC_GAIN_DB = -6f
        // Stored gains outside -6..24 dB are clamped rather than rejected, so any persisted value
        // still yields a bounded pre-gain.
        const val MAX_MIC_GAIN_DB = 24f
        // Always applied, so params built here are never neutral, even at 0 dB with auto-level
        // off.
        const val RECORD_HIGH_PASS_HZ = 100f
    }
}
