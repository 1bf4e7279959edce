package com.zenberex.app.data.audio

import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.io.FileOutputStream
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** PCM in, an MPEG-4 file out, through Robolectric's MediaCodec and MediaMuxer. */
@RunWith(AndroidJUnit4::class)
class AacEncoderTest {
    private fun output() = File.createTempFile("aac", ".m4a").apply { deleteOnExit() }

    @Test
    fun encodesOneSecondOfStereo() {
        val file = output()
        FileOutputStream(file).use { out ->
            val encoder = AacEncoder(out.fd, 48_000, 2, 256_000)
            val block = ShortArray(4_800) { (8_000 * sin(it / 2 * 0.05)).toInt().toShort() }
            repeat(20) { encoder.encode(block, block.size) }
            assertEquals(1_000L, encoder.durationMs)
            assertTrue(encoder.finish())
            encoder.close()
            encoder.close() // idempotent
        }
        assertTrue(file.length() > 0)
    }

    @Test
    fun noAudioMeansNoRecording() {
        FileOutputStream(output()).use { out ->
            val encoder = AacEncoder(out.fd, 44_100, 1, 128_000)
            assertFalse(encoder.finish())
            encoder.close()
        }
    }
}
