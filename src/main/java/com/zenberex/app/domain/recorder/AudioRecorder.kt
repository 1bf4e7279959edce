package com.zenberex.app.domain.recorder

import com.zenberex.app.domain.model.AudioConfig
import com.zenberex.app.domain.model.AudioSourceOption

/**
 * Drives a single audio capture session: starting it, pausing/resuming and stopping or
 * cancelling it.
 */
interface AudioRecorder {

    /** True while a session is running. */
    val isActive: Boolean

    /** True while the running session is paused. */
    val isPaused: Boolean

    /**
     * Configures and starts the pipeline, writing encoded output directly into [destination],
     * capturing from [source].
     */
    fun start(
        destination: RecordingDestination,
        config: AudioConfig = AudioConfig(),
        source: AudioSourceOption = AudioSourceOption.Mic,
    ): Result<Unit>

    /** Pauses an active session. */
    fun pause(): Result<Unit>

    /** Resumes a paused session. */
    fun resume(): Result<Unit>

    /** Stops the session and finalizes the encoded output. */
    fun stop(): Result<Unit>

    /** Stops the session without finalizing it. */
    fun cancel()

    /** Releases all underlying resources. */
    fun release()

    /** The most recent peak input amplitude, up to [MAX_AMPLITUDE]. */
    fun pollMaxAmplitude(): Int

    /** Registers a callback for asynchronous pipeline errors. */
    fun setOnErrorListener(listener: ((Throwable) -> Unit)?)

    /**
     * A short, human-readable description of the active session, for display only. Null when the
     * implementation has no description.
     */
    val sessionSummary: String?
        get() = null

    /**
     * 32,767 is the largest positive signed 16-bit sample. Callers can divide pollMaxAmplitude()
     * by it to get a 0..1 input level; for example, 16,384 gives about 0.5. An implementation that
     * reports a higher value would push that level above 1.
     */
    companion object {
        /** The peak amplitude value for signed 16-bit PCM input. */
        const val MAX_AMPLITUDE: Int = 32_767
    }
}
