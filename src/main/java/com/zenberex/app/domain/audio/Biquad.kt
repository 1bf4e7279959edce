package com.zenberex.app.domain.audio

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/** Second-order IIR filter (RBJ cookbook, Q = 0.707) with its own state; one per channel. */
class Biquad private constructor(
    private val b0: Float, private val b1: Float, private val b2: Float,
    private val a1: Float, private val a2: Float,
) {
    private var x1 = 0f; private var x2 = 0f
    private var y1 = 0f; private var y2 = 0f

    fun process(x: Float): Float {
        val y = b0 * x + b1 * x1 + b2 * x2 - a1 * y1 - a2 * y2
        x2 = x1; x1 = x
        y2 = y1; y1 = y
        return y
    }

    companion object {
        private const val Q = 0.7071

        fun highPass(cutoffHz: Float, sampleRate: Int): Biquad = design(cutoffHz, sampleRate, high = true)

        fun lowPass(cutoffHz: Float, sampleRate: Int): Biquad = design(cutoffHz, sampleRate, high = false)

        private fun design(cutoffHz: Float, sampleRate: Int, high: Boolean): Biquad {
            val w0 = 2 * PI * cutoffHz.coerceAtMost(sampleRate * 0.45f) / sampleRate
            val alpha = sin(w0) / (2 * Q)
            val c = cos(w0)
            val a0 = 1 + alpha
            val b0 = if (high) (1 + c) / 2 else (1 - c) / 2
            val b1 = if (high) -(1 + c) else 1 - c
            return Biquad(
                (b0 / a0).toFloat(), (b1 / a0).toFloat(), (b0 / a0).toFloat(),
                (-2 * c / a0).toFloat(), ((1 - alpha) / a0).toFloat(),
            )
        }
    }
}
