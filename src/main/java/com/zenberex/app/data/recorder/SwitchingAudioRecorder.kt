package com.zenberex.app.data.recorder

import com.zenberex.app.domain.audio.RecordingEngine
import com.zenberex.app.domain.model.AudioConfig
import com.zenberex.app.domain.model.AudioSourceOption
import com.zenberex.app.domain.recorder.AudioRecorder
import com.zenberex.app.domain.recorder.RecordingDestination
import com.zenberex.app.domain.settings.SettingsRepository
import java.io.IOException
import javax.inject.Inject

/**
 * Single injectable [AudioRecorder] that dispatches each session to the engine selected in
 * settings: the Enhanced [AudioRecordAacRecorder] or the Standard [MediaRecorderAudioRecorder].
 *
 * Stickiness is per session: once a recording starts on an engine, the delegate stays fixed for
 * pause/resume/stop. If the Enhanced engine fails to start, the session falls back to Standard.
 */
class SwitchingAudioRecorder @Inject constructor(
    private val enhanced: AudioRecordAacRecorder,
    private val standard: MediaRecorderAudioRecorder,
    private val settings: SettingsRepository,
) : AudioRecorder {

    /** The engine that owns the current session; null when idle. */
    private var active: AudioRecorder? = null
    private var fallbackNote: String? = null

    override val isActive: Boolean
        get() = active?.isActive == true

    override val isPaused: Boolean
        get() = active?.isPaused == true

    /** Combines the delegate's summary with a fallback note (if the engine fell back). */
    override val sessionSummary: String?
        get() = listOfNotNull(active?.sessionSummary, fallbackNote).joinToString("; ").ifEmpty { null }

    override fun start(
        destination: RecordingDestination,
        config: AudioConfig,
        source: AudioSourceOption,
    ): Result<Unit> {
        // Each delegate also rejects a second start itself. This check only covers the engine that
        // owns the current session.
        if (active?.isActive == true) return Result.failure(IllegalStateException("A recording is already in progress"))
        // This clears the note from a previous session so it cannot appear in this session's
        // summary.
        fallbackNote = null
        val current = settings.settings.value

        if (current.recordingEngine == RecordingEngine.Enhanced) {
            // This is set before start so the Enhanced session uses the processing value read at
            // this moment.
            enhanced.processing = current.recordingProcessing
            // The returns inside onSuccess and onFailure leave start() itself. The code after this
            // if block runs only when Standard is the configured engine.
            enhanced.start(destination, config, source).onSuccess {
                active = enhanced
                return Result.success(Unit)
            }.onFailure { e ->
                val standardResult = standard.start(destination, config, source)
                if (standardResult.isSuccess) {
                    active = standard
                    fallbackNote = "Enhanced engine failed (${e.message}); using Standard"
                    return Result.success(Unit)
                }
                active = null
                return Result.failure(
                    IOException("Enhanced: ${e.message}; Standard: ${standardResult.exceptionOrNull()?.message}", standardResult.exceptionOrNull()),
                )
            }
        }

        val result = standard.start(destination, config, source)
        return if (result.isSuccess) { active = standard; result } else { active = null; result }
    }

    override fun pause() = active?.pause() ?: notActive()
    override fun resume() = active?.resume() ?: notActive()
    /**
     * active is kept after stop and cancel, so sessionSummary still describes the finished session
     * while isActive reads false from the delegate.
     */
    override fun stop() = active?.stop() ?: notActive()

    override fun cancel() { active?.cancel() }

    override fun pollMaxAmplitude(): Int = active?.pollMaxAmplitude() ?: 0

    override fun setOnErrorListener(listener: ((Throwable) -> Unit)?) {
        // Both engines get the listener, because which engine runs is decided only in start().
        enhanced.setOnErrorListener(listener)
        standard.setOnErrorListener(listener)
    }

    override fun release() {
        enhanced.release()
        standard.release()
        active = null
    }

    private fun notActive(): Result<Unit> = Result.failure(IllegalStateException("No recording in progress"))
}
