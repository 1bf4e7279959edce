package com.zenberex.app.domain.audio

import kotlin.math.exp
import kotlin.math.log10
import kotlin.math.pow

/** Decibel conversions with a −120 dB floor for silence. */
object Db {
    const val FLOOR = -120f

    fun toLinear(db: Float): Float = 10f.pow(db / 20f)

    fun fromLinear(linear: Float): Float =
        if (linear <= 0f) FLOOR else maxOf(FLOOR, 20f * log10(linear))

    /** dB of a mean-square (power) value. */
    fun fromPower(meanSquare: Float): Float =
        if (meanSquare <= 0f) FLOOR else maxOf(FLOOR, 10f * log10(meanSquare))
}

/** One-pole smoothing coefficient for a time constant of [ms] at [sampleRate] (0 = no smoothing). */
fun smoothingCoefficient(ms: Float, sampleRate: Int): Float =
    if (ms <= 0f) 0f else exp(-1.0 / (ms / 1000.0 * sampleRate)).toFloat()
