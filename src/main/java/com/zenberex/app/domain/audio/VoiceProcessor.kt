package com.zenberex.app.domain.audio

import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Deterministic, streaming voice-processing chain. Input is gain-staged,
 * high-/low-passed, smoothed by an RMS leveler, and finally shaped by a
 * lookahead peak limiter.
 *
 * The processor is channel-interleaved and pure: the same samples and
 * parameters always produce the same output.
 *
 * Design notes:
 *  - RMS detector (~20 ms) → targets average loudness, not transients.
 *  - Asynchronous release/attack smoothing ("dynamic smoothing") — gain cuts
 *    are fast (tame peaks), gain raises are slow (hide pumping/breathing).
 *  - Output ceiling = [ProcessingParams.limiterCeilingDb].
 *  - The lookahead limiter applies its gain to delayed frames, and every output
 *    sample is hard-clamped to the ceiling.
 *
 * [process] processes buffers in place AND accrues observability stats —
 * [inputPeak]/[outputPeak] and an input RMS, all over the passes since the last
 * [resetStats] — so callers can show and test levels without buffering whole
 * recordings.
 */
class VoiceProcessor(
    private val params: ProcessingParams,
    private val sampleRate: Int,
    private val channels: Int,
) {
    /**
     * Zero channels would leave the per-channel arrays empty and make the default frame count
     * divide by zero.
     */
    init {
        require(sampleRate > 0 && channels > 0)
    }

    // Linear input gain folds uniform pre-gain with the static per-channel gain.
    private val inputGain = FloatArray(channels) { ch ->
        Db.toLinear(params.preGainDb + (params.channelGainsDb.getOrNull(ch) ?: 0f))
    }

    private val highPass: Array<Biquad?> = Array(channels) {
        if (params.highPassHz > 0f) Biquad.highPass(params.highPassHz, sampleRate) else null
    }
    private val lowPass: Array<Biquad?> = Array(channels) {
        if (params.lowPassHz > 0f) Biquad.lowPass(params.lowPassHz, sampleRate) else null
    }

    // Leveler state.
    private val detectorCoeff = smoothingCoefficient(params.detectorMs, sampleRate)
    private val attackCoeff = smoothingCoefficient(params.attackMs, sampleRate)
    private val releaseCoeff = smoothingCoefficient(params.releaseMs, sampleRate)
    private val power = FloatArray(channels)              // short-term mean-square per channel
    /**
     * Starts at the leveler's gain for a silent input, matching the zero power the detector starts
     * from.
     */
    private val gainDb = FloatArray(channels) { params.leveler?.gainDb(Db.FLOOR) ?: 0f }

    private val outputGain = Db.toLinear(params.outputGainDb)
    private val ceiling = Db.toLinear(params.limiterCeilingDb)
    private val limiterRelease = smoothingCoefficient(params.limiterReleaseMs, sampleRate)

    // Limiter lookahead: each output sample is the input sample from `latencyFrames`
    // ago, multiplied by a gain computed from the current (future-aware) frame's peak.
    val latencyFrames: Int = maxOf(0, (params.lookaheadMs / 1000f * sampleRate).roundToInt())
    /**
     * At least one frame is allocated so slot indexing stays valid with no lookahead; for example,
     * 2 ms at 48000 Hz gives 96 frames of latency.
     */
    private val delay = FloatArray(maxOf(1, latencyFrames) * channels)
    private var delayPos = 0
    private var limiterGain = 1f

    // Stats.
    var inputPeak = 0f
        private set
    var outputPeak = 0f
        private set
    private var inputSumSquares = 0.0
    private var inputSamples = 0L

    /** Input RMS in dBFS over everything seen since the last [resetStats]. */
    val inputRmsDb: Float
        get() = if (inputSamples == 0L) Db.FLOOR else Db.fromPower((inputSumSquares / inputSamples).toFloat())

    /**
     * Clears only the stats; filter, leveler and limiter state keep running.
     */
    fun resetStats() {
        inputPeak = 0f; outputPeak = 0f; inputSumSquares = 0.0; inputSamples = 0L
    }

    /**
     * Processes interleaved [buffer] in place (first [frames] frames; defaults to
     * the whole buffer). State (filters, leveler, limiter) carries across calls.
     */
    fun process(buffer: FloatArray, frames: Int = buffer.size / channels) {
        // The default frame count drops a trailing partial frame, and samples past the given
        // frames are left untouched.
        val leveler = params.leveler
        // Holds the frame after the gain stages so the limiter sees every channel's peak before
        // any output is written.
        val frame = FloatArray(channels)
        for (f in 0 until frames) {
            var framePeak = 0f
            for (ch in 0 until channels) {
                val raw = buffer[f * channels + ch]
                val ab = abs(raw)
                if (ab > inputPeak) inputPeak = ab
                // The sum is kept in Double so long recordings keep precision in the RMS.
                inputSumSquares += raw * raw
                inputSamples++

                var x = raw * inputGain[ch]
                highPass[ch]?.let { x = it.process(x) }
                lowPass[ch]?.let { x = it.process(x) }

                if (leveler != null) {
                    // Short-term RMS detector.
                    power[ch] = detectorCoeff * power[ch] + (1f - detectorCoeff) * x * x
                    val levelDb = Db.fromPower(power[ch])
                    val target = leveler.gainDb(levelDb)
                    // Attack (fast) while reducing gain, release (slow) while raising —
                    // dynamic smoothing that masks abrupt "pumping" and "breathing".
                    val coeff = if (target < gainDb[ch]) attackCoeff else releaseCoeff
                    gainDb[ch] = coeff * gainDb[ch] + (1f - coeff) * target
                    x *= Db.toLinear(gainDb[ch])
                }

                x *= outputGain
                frame[ch] = x
                framePeak = maxOf(framePeak, abs(x))
            }

            // Limiter: pick this frame's gain so its free peak can't exceed the
            // ceiling, then smooth toward it (instant on brick-wall need, smooth
            // on recovery). Applying it to the *delayed* frame is the lookahead.
            val needed = if (framePeak > ceiling) ceiling / framePeak else 1f
            // Gain drops at once to what this frame needs; otherwise it decays toward unity at the
            // release rate.
            limiterGain = if (needed < limiterGain) needed
            else limiterRelease * limiterGain + (1f - limiterRelease) * 1f
            // Keeps the limiter from ever raising the level.
            if (limiterGain > 1f) limiterGain = 1f

            for (ch in 0 until channels) {
                val slot = delayPos * channels + ch
                // The slot is read before it is overwritten, so it holds the frame from
                // latencyFrames ago; the first latencyFrames outputs come from the zero-filled
                // buffer.
                val delayed = delay[slot]
                delay[slot] = frame[ch]
                // With no lookahead the single slot would hold the previous frame, so the current
                // frame is used directly.
                val out = if (latencyFrames == 0) frame[ch] else delayed
                // The gain comes from a newer frame, so the delayed sample can still exceed the
                // ceiling; the clamp below enforces it.
                var limited = out * limiterGain
                // Hard ceiling clamp.
                if (limited > ceiling) limited = ceiling
                else if (limited < -ceiling) limited = -ceiling
                buffer[f * channels + ch] = limited
                if (abs(limited) > outputPeak) outputPeak = abs(limited)
            }
            // The index wraps at latencyFrames rather than the allocated size, so with no
            // lookahead it stays at zero.
            if (latencyFrames > 0) delayPos = (delayPos + 1) % latencyFrames
        }
    }

    companion object {
        /** RMS level of a buffer, in dBFS (−120 floor for silence). */
        fun rmsDb(samples: FloatArray): Float {
            // Empty input returns the floor instead of dividing by zero.
            if (samples.isEmpty()) return Db.FLOOR
            var sum = 0.0
            for (s in samples) sum += s * s
            return Db.fromPower((sum / samples.size).toFloat())
        }
    }
}
