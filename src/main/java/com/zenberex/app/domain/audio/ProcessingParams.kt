package com.zenberex.app.domain.audio

/**
 * Immutable parameters for the voice-processing chain (see [VoiceProcessor]):
 * input gain → high-/low-pass → RMS-detecting automatic leveler → output gain →
 * lookahead peak limiter.
 */
data class ProcessingParams(
    /** Static per-channel gain in dB, index = channel (empty = unchanged). */
    val channelGainsDb: List<Float> = emptyList(),
    /** Uniform input gain applied before filtering, in dB. */
    val preGainDb: Float = 0f,
    /** High-pass cut-off in Hz — removes rumble/handling noise (0 disables). */
    val highPassHz: Float = 0f,
    /** Low-pass cut-off in Hz — removes hiss above the voice band (0 disables). */
    val lowPassHz: Float = 0f,
    /** Automatic leveler; null disables it. */
    val leveler: LevelerCurve? = null,
    /** Fixed output gain in dB applied after the leveler. */
    val outputGainDb: Float = 0f,
    /** Peak-limiter ceiling in dBFS. */
    val limiterCeilingDb: Float = -1.5f,
    /** Leveler detector window (short RMS) in ms. */
    val detectorMs: Float = 20f,
    /** Leveler gain-reduction smoothing in ms — faster = more "pumping". */
    val attackMs: Float = 5f,
    /** Leveler gain-recovery smoothing in ms — slower = less "breathing". */
    val releaseMs: Float = 120f,
    /** Limiter gain recovery in ms. */
    val limiterReleaseMs: Float = 60f,
    /** Limiter lookahead in ms — how far ahead it shapes gain around peaks. */
    val lookaheadMs: Float = 2f,
) {
    /** True when processing would be a sample-exact no-op. */
    val isNeutral: Boolean
        get() = leveler == null
            && preGainDb == 0f && outputGainDb == 0f
            && highPassHz <= 0f && lowPassHz <= 0f
            && channelGainsDb.all { it == 0f }
}
