package com.zenberex.app.data.audio

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import java.io.FileDescriptor
import java.nio.ByteOrder

/**
 * PCM → AAC-LC encoder that writes an MPEG-4 (.m4a) file into [out], through a [MediaCodec]
 * encoder and a [MediaMuxer].
 *
 * Fed interleaved 16-bit samples with [encode] from one thread at a time; [finish] drains the
 * codec and finalises the file; [close] releases everything. The constructor throws when the
 * codec or the muxer cannot be set up.
 */
class AacEncoder(
    out: FileDescriptor,
    private val sampleRate: Int,
    private val channels: Int,
    bitRate: Int,
) {
    private val codec: MediaCodec = MediaCodec.createEncoderByType(MIME)
    private val muxer: MediaMuxer
    private val info = MediaCodec.BufferInfo()
    private var track = -1
    private var muxing = false
    private var wroteAudio = false
    private var finished = false
    private var closed = false
    private var frames = 0L

    /** Duration of the audio fed so far. */
    val durationMs: Long get() = frames * 1000 / sampleRate

    init {
        try {
            val format = MediaFormat.createAudioFormat(MIME, sampleRate, channels).apply {
                setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
                setInteger(MediaFormat.KEY_BIT_RATE, bitRate)
                setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, MAX_INPUT_BYTES)
            }
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            codec.start()
            muxer = MediaMuxer(out, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        } catch (e: Exception) {
            codec.release()
            throw e
        }
    }

    /** Encodes the first [len] interleaved samples of [pcm]. */
    fun encode(pcm: ShortArray, len: Int) {
        var offset = 0
        while (offset < len) {
            val index = codec.dequeueInputBuffer(TIMEOUT_US)
            if (index < 0) {
                drain(endOfStream = false)
                continue
            }
            val buffer = codec.getInputBuffer(index) ?: error("No input buffer")
            buffer.clear()
            val count = minOf(len - offset, buffer.remaining() / 2 / channels * channels).takeIf { it > 0 } ?: (len - offset)
            buffer.order(ByteOrder.nativeOrder()).asShortBuffer().put(pcm, offset, count)
            codec.queueInputBuffer(index, 0, count * 2, presentationUs(), 0)
            frames += count / channels
            offset += count
            drain(endOfStream = false)
        }
    }

    /** Ends the stream and finalises the file; false when no audio was produced. */
    fun finish(): Boolean {
        if (finished || closed) return wroteAudio
        finished = true
        return runCatching {
            var index = -1
            for (attempt in 0 until MAX_TRIES) {
                index = codec.dequeueInputBuffer(TIMEOUT_US)
                if (index >= 0) break
                drain(endOfStream = false)
            }
            if (index >= 0) codec.queueInputBuffer(index, 0, 0, presentationUs(), MediaCodec.BUFFER_FLAG_END_OF_STREAM)
            drain(endOfStream = true)
            if (muxing) {
                muxing = false
                muxer.stop()
            }
            wroteAudio
        }.getOrDefault(false)
    }

    /** Releases the codec and the muxer. Idempotent. */
    fun close() {
        if (closed) return
        closed = true
        runCatching { codec.stop() }
        runCatching { codec.release() }
        if (muxing) runCatching { muxer.stop() }
        runCatching { muxer.release() }
    }

    private fun presentationUs(): Long = frames * 1_000_000L / sampleRate

    private fun drain(endOfStream: Boolean) {
        var idle = 0
        while (true) {
            val index = codec.dequeueOutputBuffer(info, if (endOfStream) TIMEOUT_US else 0L)
            when {
                index == MediaCodec.INFO_TRY_AGAIN_LATER -> if (!endOfStream || ++idle >= MAX_TRIES) return
                index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> if (!muxing && track < 0) {
                    track = muxer.addTrack(codec.outputFormat)
                    muxer.start()
                    muxing = true
                }
                index >= 0 -> {
                    val data = codec.getOutputBuffer(index)
                    val config = info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0
                    if (data != null && info.size > 0 && !config && muxing) {
                        data.position(info.offset).limit(info.offset + info.size)
                        muxer.writeSampleData(track, data, info)
                        wroteAudio = true
                    }
                    codec.releaseOutputBuffer(index, false)
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return
                }
            }
        }
    }

    private companion object {
        const val MIME = MediaFormat.MIMETYPE_AUDIO_AAC
        const val MAX_INPUT_BYTES = 16 * 1024
        const val TIMEOUT_US = 10_000L
        const val MAX_TRIES = 100
    }
}
