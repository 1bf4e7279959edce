package com.zenberex.app.domain.audio

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import org.junit.Assert.assertTrue
import org.junit.Test

class VoiceProcessorTest {
    private val sr = 8000
    private fun tone(hz: Double, amp: Double) = FloatArray(sr) { (amp * sin(2 * PI * hz * it / sr)).toFloat() }
    private fun tailDb(x: FloatArray) = VoiceProcessor.rmsDb(x.copyOfRange(x.size / 2, x.size))

    /** Output minus input RMS in dB over the settled second half of one second of tone. */
    private fun changeDb(p: ProcessingParams, hz: Double, amp: Double = 0.5): Float {
        val x = tone(hz, amp)
        val before = tailDb(x)
        VoiceProcessor(p, sr, 1).process(x)
        return tailDb(x) - before
    }

    @Test fun levelerRaisesQuietInput() =
        assertTrue(changeDb(ProcessingParams(leveler = AudioAdjustment.levelerFor(1f)), 1000.0, 0.01) > 15f)

    @Test fun loudInputIsLoweredAndKeptUnderTheCeiling() {
        val x = tone(1000.0, 0.95)
        val before = tailDb(x)
        val p = VoiceProcessor(RecordingProcessing().toProcessingParams(), sr, 1)
        p.process(x)
        assertTrue(tailDb(x) < before - 4f)
        assertTrue(p.outputPeak <= Db.toLinear(-1.5f))
    }

    @Test fun highPassRemovesLowToneAndPassesVoice() {
        val p = ProcessingParams(highPassHz = 300f)
        assertTrue(changeDb(p, 30.0) < -20f)
        assertTrue(abs(changeDb(p, 1000.0)) < 1f)
    }

    @Test fun lowPassRemovesHighToneAndPassesLow() {
        val p = ProcessingParams(lowPassHz = 200f)
        assertTrue(changeDb(p, 1000.0) < -20f)
        assertTrue(abs(changeDb(p, 30.0)) < 1f)
    }
}
