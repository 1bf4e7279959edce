package com.zenberex.app.domain.audio

/** 16-bit PCM ↔ float (−1..1) conversion. */
object Pcm {
    fun toFloat(src: ShortArray, len: Int, dst: FloatArray) {
        for (i in 0 until len) dst[i] = src[i] / 32768f
    }

    fun toShort(src: FloatArray, len: Int, dst: ShortArray) {
        for (i in 0 until len) dst[i] = (src[i] * 32768f).toInt().coerceIn(-32767, 32767).toShort()
    }
}
