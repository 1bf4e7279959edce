/*
 * Transcodes a recording's audio into AAC with an adjustment applied, and reports its channel
 * count. `exportAdjusted` moves onto the `io` dispatcher and passes the recording, this exporter
 * and the adjustment to `AdjustedExport`. In `transcode`, a `MediaExtractor` feeds compressed
 * samples to a `MediaCodec` decoder. Each decoded PCM chunk is converted to floats, processed by
 * `VoiceProcessor`, converted back to int16 and written by `AacEncoder` to the given file
 * descriptor. The processor and encoder are built on the first decoded chunk, and every native
 * object created is released in `finally`.
 */
package com.zenberex.app.data.audio

import android.content.Context
import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import com.zenberex.app.data.diagnostics.DiagnosticsLog
import com.zenberex.app.domain.audio.AudioAdjustment
import com.zenberex.app.domain.audio.AudioExporter
import com.zenberex.app.domain.audio.Db
import com.zenberex.app.domain.audio.Pcm
import com.zenberex.app.domain.audio.VoiceProcessor
import com.zenberex.app.domain.model.Recording
import com.zenberex.app.domain.repository.RecordingsRepository
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.FileDescriptor
import java.io.IOException
import java.nio.ByteOrder
import java.util.Locale
import javax.inject.Inject
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * On-device audio adjustment by transcoding a recording to a new AAC file.
 *
 * Output bit rate scales with channel count (128 kbit/s per channel, capped at two channels).
 * Runs off the main thread on [io].
 */
class MediaCodecAudioExporter @Inject constructor(
    @ApplicationContext private val context: Context,
    internal val repository: RecordingsRepository,
    internal val diagnostics: DiagnosticsLog,
    private val io: CoroutineDispatcher,
) : AudioExporter {

    override suspend fun exportAdjusted(
        recording: Recording,
        adjustment: AudioAdjustment,
    ): Result<Recording> = withContext(io) {
        AdjustedExport(recording, this@MediaCodecAudioExporter, adjustment).export()
    }

    /**
     * Clamps the probed count to 1..2, so a 6-channel file reports 2, and an unreadable file or
     * missing info reports 1.
     */
    override suspend fun channelCount(recording: Recording): Int = withContext(io) {
        // Probe the input container directly.
        AudioFileInfo.read(context, Uri.parse(recording.uri))?.channels?.coerceIn(1, 2) ?: 1
    }

    /**
     * Decode → apply adjustment → encode to AAC into [out]. Returns a one-line diagnostic summary
     * (channels/rate/duration/boost/volume/peak).
     */
    @Throws(IOException::class)
    internal suspend fun transcode(
        uri: Uri,
        out: FileDescriptor,
        adjustment: AudioAdjustment,
    ): String {
        // The decoder and encoder start as null so `finally` only releases what was actually
        // created before a failure.
        val extractor = MediaExtractor()
        var decoder: MediaCodec? = null
        var encoder: AacEncoder? = null
        try {
            extractor.setDataSource(context, uri, null)
            // Takes the first track whose MIME type starts with "audio/" and skips video or other
            // tracks, so a file without one fails with an IOException.
            val trackIndex = (0 until extractor.trackCount).firstOrNull { i ->
                extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
            } ?: throw IOException("No audio track")
            extractor.selectTrack(trackIndex)
            val inFormat = extractor.getTrackFormat(trackIndex)
            val mime = inFormat.getString(MediaFormat.KEY_MIME)!!
            // These container values are provisional: an output-format change from the decoder
            // replaces them.
            var sampleRate = inFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            var channels = inFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)

            decoder = MediaCodec.createDecoderByType(mime)
            var format = inFormat
            // Decoders may emit 16-bit or float PCM; remember which so the output is read correctly.
            var floatOutput = false
            decoder.configure(format, null, null, 0)
            decoder.start()

            val info = MediaCodec.BufferInfo()
            // Scratch buffers reused across chunks and grown when a chunk is larger: `inS` holds
            // the int16 samples, `samples` the float samples the processor works on.
            var inS = ShortArray(0)
            var samples = FloatArray(0)
            // The processor and encoder are built on the FIRST decoded chunk, when the decoded
            // channel count and sample rate are known; both stay null if nothing decodes.
            var processor: VoiceProcessor? = null
            var inputDone = false
            var outputDone = false
            // Each pass feeds at most one input buffer and drains at most one output buffer.
            // `ensureActive` turns coroutine cancellation into an exception here, and `finally`
            // still releases the codecs.
            while (!outputDone) {
                coroutineContext.ensureActive()
                if (!inputDone) {
                    val inIndex = decoder.dequeueInputBuffer(TIMEOUT_US)
                    if (inIndex >= 0) {
                        val buf = decoder.getInputBuffer(inIndex)!!
                        val size = extractor.readSampleData(buf, 0)
                        // A negative size means the extractor is exhausted. Queueing an empty
                        // end-of-stream buffer makes the decoder flush and later flag
                        // end-of-stream on its output.
                        if (size < 0) {
                            decoder.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        } else {
                            decoder.queueInputBuffer(inIndex, 0, size, extractor.sampleTime, 0)
                            extractor.advance()
                        }
                    }
                }
                when (val outIndex = decoder.dequeueOutputBuffer(info, TIMEOUT_US)) {
                    // The processor and encoder keep the rate and channel values that are current
                    // when they are created on the first chunk.
                    MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        format = decoder.outputFormat
                        sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                        channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                        floatOutput = format.containsKey(MediaFormat.KEY_PCM_ENCODING) &&
                            format.getInteger(MediaFormat.KEY_PCM_ENCODING) == AudioFormat.ENCODING_PCM_FLOAT
                    }
                    else -> if (outIndex >= 0) {
                        val buf = decoder.getOutputBuffer(outIndex)
                        if (buf != null && info.size > 0) {
                            // Restricts the view to the valid bytes of this chunk and reads them
                            // in native byte order, as the codec writes raw PCM.
                            buf.position(info.offset)
                            buf.limit(info.offset + info.size)
                            buf.order(ByteOrder.nativeOrder())

                            // Samples available in this decoded buffer.
                            val len = if (floatOutput) info.size / 4 else info.size / 2
                            // The buffers only grow, and both are kept the same length so the
                            // float-to-short round trip fits.
                            if (samples.size < len) {
                                samples = FloatArray(len)
                                inS = ShortArray(len)
                            }
                            if (floatOutput) {
                                buf.asFloatBuffer().get(samples, 0, len)
                            } else {
                                buf.asShortBuffer().get(inS, 0, len)
                                Pcm.toFloat(inS, len, samples)
                            }

                            val p = processor ?: VoiceProcessor(
                                adjustment.toProcessingParams(channels), sampleRate, channels,
                            ).also { processor = it }
                            val enc = encoder
                                ?: AacEncoder(out, sampleRate, channels, bitRateFor(channels)).also { encoder = it }
                            p.process(samples, frames = len / channels)
                            // Writes the processed floats back into `inS`, overwriting the decoded
                            // input that is no longer needed.
                            Pcm.toShort(samples, len, inS)
                            enc.encode(inS, len)
                        }
                        // Releases the buffer even when it is empty, because the end-of-stream
                        // flag can arrive on a zero-size buffer.
                        decoder.releaseOutputBuffer(outIndex, false)
                        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) outputDone = true
                    }
                }
            }
            // No encoder means no non-empty chunk was decoded.
            val enc = encoder ?: throw IOException("No audio decoded")
            if (!enc.finish()) throw IOException("Encoder produced no audio")
            // Never null here, because it is created in the same step as the encoder.
            val p = processor!!
            // Example output: "2 ch, 44100 Hz, 12 s, boost 50%, volume +6 dB, peak -3.0 -> -0.5
            // dBFS". Duration uses integer division, so 12,900 ms shows as 12 s, and a boost of
            // 0.5 shows as 50%.
            return String.format(
                Locale.ROOT,
                "%d ch, %d Hz, %d s, boost %.0f%%, volume +%.0f dB, peak %.1f -> %.1f dBFS",
                channels,
                sampleRate,
                enc.durationMs / 1000,
                adjustment.boostQuietVoice * 100,
                adjustment.volumeDb,
                Db.fromLinear(p.inputPeak),
                Db.fromLinear(p.outputPeak),
            )
        } finally {
            // Each `stop` and `release` is wrapped separately so that a failed stop, for example
            // on a codec in an error state, still lets release and the extractor release run.
            encoder?.close()
            decoder?.run {
                runCatching { stop() }
                runCatching { release() }
            }
            extractor.release()
        }
    }

    /**
     * AAC output bit rate: 128 kbit/s per channel, capped at 256 kbit/s.
     */
    private fun bitRateFor(channels: Int): Int =
        minOf(256_000, 128_000 * channels)

    private companion object {
        // 10,000 µs, so each dequeue call waits at most 10 ms before the loop polls again.
        const val TIMEOUT_US = 10_000L
    }
}
