/*
 * Runs one platform MediaRecorder per recording session and reports every outcome as a Result
 * instead of throwing. start builds and configures the recorder, and stores it in recorder only
 * after the platform start succeeds. pause, resume and pollMaxAmplitude act on that stored
 * instance. stop, cancel and release all end in releaseInternal, which frees the recorder and
 * clears the flags. A non-null recorder marks a live session, so a second start fails until stop
 * or cancel runs. Platform errors raised after start go to the listener set through
 * setOnErrorListener.
 */
package com.zenberex.app.data.recorder

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import android.util.Log
import com.zenberex.app.domain.model.AudioConfig
import com.zenberex.app.domain.model.AudioSourceOption
import com.zenberex.app.domain.recorder.AudioRecorder
import com.zenberex.app.domain.recorder.RecordingDestination
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.IOException
import javax.inject.Inject

/**
 * [AudioRecorder] backed by [MediaRecorder]. Records AAC in an MPEG-4 container and supports
 * pause/resume.
 */
class MediaRecorderAudioRecorder @Inject constructor(
    @ApplicationContext private val context: Context,
) : AudioRecorder {

    /**
     * Non-null only while a started session owns this recorder; start checks it to reject
     * overlapping sessions.
     */
    private var recorder: MediaRecorder? = null
    /**
     * Read when an error fires rather than captured at start, so a listener changed mid-session
     * takes effect at once.
     */
    private var errorListener: ((Throwable) -> Unit)? = null

    override var isActive: Boolean = false
        private set

    override var isPaused: Boolean = false
        private set

    /**
     * Written only on a successful start and never cleared by teardown, so the last session's
     * summary stays readable after stop.
     */
    override var sessionSummary: String? = null
        private set

    override fun start(
        destination: RecordingDestination,
        config: AudioConfig,
        source: AudioSourceOption,
    ): Result<Unit> {
        if (recorder != null) {
            return Result.failure(IllegalStateException("A recording is already in progress"))
        }

        // Created before the try so that every catch branch can reach and release it.
        val newRecorder = createMediaRecorder()
        return try {
            newRecorder.apply {
                // MediaRecorder's state machine needs the source and output format set before the
                // encoder, and prepare must come last; calling them in another order throws
                // IllegalStateException, which is caught below.
                setAudioSource(source.toPlatformSource())
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setAudioSamplingRate(config.sampleRateHz)
                setAudioEncodingBitRate(config.bitRate)
                // MediaRecorder exposes no software gain control.
                setAudioChannels(config.channels)
                setOutputFile(destination.fileDescriptor())

                // Wraps the platform what/extra codes in an IOException for the listener; the
                // recorder is not released here, so the caller still has to call stop or cancel.
                setOnErrorListener { _, what, extra ->
                    val error = IOException("MediaRecorder error what=$what extra=$extra")
                    Log.e(TAG, "Asynchronous recorder error", error)
                    errorListener?.invoke(error)
                }

                prepare()
                start()
            }
            // State is assigned only after start() returns, so a throw anywhere above leaves this
            // instance idle.
            recorder = newRecorder
            sessionSummary = "engine=Standard (MediaRecorder), source=${source.label}, no software gain"
            isActive = true
            isPaused = false
            Result.success(Unit)
        } catch (e: IOException) {
            fail(newRecorder, e)
        } catch (e: IllegalStateException) {
            fail(newRecorder, e)
        } catch (e: RuntimeException) {
            fail(newRecorder, e)
        }
    }

    override fun pause(): Result<Unit> {
        val active = recorder ?: return notActive()
        // A second pause is rejected here instead of being passed to the platform.
        if (isPaused) return Result.failure(IllegalStateException("Already paused"))
        return runCatching {
            active.pause()
            // The flag changes only if the platform call did not throw; runCatching turns a throw
            // into a failed Result.
            isPaused = true
        }.onFailure { Log.w(TAG, "pause() failed", it) }
    }

    override fun resume(): Result<Unit> {
        val active = recorder ?: return notActive()
        if (!isPaused) return Result.failure(IllegalStateException("Not paused"))
        return runCatching {
            active.resume()
            isPaused = false
        }.onFailure { Log.w(TAG, "resume() failed", it) }
    }

    override fun stop(): Result<Unit> {
        val active = recorder ?: return notActive()
        // stop() releases the recorder in `finally` so the resource is always freed, even if
        // MediaRecorder.stop() throws.
        return try {
            // MediaRecorder.stop throws a RuntimeException when no valid audio was captured, for
            // example when stop follows start almost at once.
            active.stop()
            Result.success(Unit)
        } catch (e: RuntimeException) {
            Log.w(TAG, "stop() failed; output is not a valid recording", e)
            Result.failure(e)
        } finally {
            releaseInternal()
        }
    }

    /**
     * Does the same teardown as stop but returns nothing, and does nothing when idle.
     */
    override fun cancel() {
        val active = recorder ?: return
        try {
            active.stop()
        } catch (e: RuntimeException) {
            Log.d(TAG, "stop() during cancel failed", e)
        } finally {
            releaseInternal()
        }
    }

    override fun pollMaxAmplitude(): Int {
        val active = recorder ?: return 0
        // While paused it reports silence without querying the platform.
        if (isPaused) return 0
        return try {
            // A reading above AudioRecorder.MAX_AMPLITUDE is capped at that value, and a negative
            // reading becomes 0.
            active.maxAmplitude.coerceIn(0, AudioRecorder.MAX_AMPLITUDE)
        } catch (e: IllegalStateException) {
            0
        }
    }

    override fun setOnErrorListener(listener: ((Throwable) -> Unit)?) {
        errorListener = listener
    }

    override fun release() {
        // cancel is a no-op when idle, so release can be called at any time.
        cancel()
        errorListener = null
    }

    /** Maps the app's source option to the matching MediaRecorder.AudioSource constant. */
    private fun AudioSourceOption.toPlatformSource(): Int = when (this) {
        AudioSourceOption.Default -> MediaRecorder.AudioSource.DEFAULT
        AudioSourceOption.Mic -> MediaRecorder.AudioSource.MIC
        AudioSourceOption.VoiceCommunication -> MediaRecorder.AudioSource.VOICE_COMMUNICATION
        AudioSourceOption.VoiceRecognition -> MediaRecorder.AudioSource.VOICE_RECOGNITION
        AudioSourceOption.Camcorder -> MediaRecorder.AudioSource.CAMCORDER
    }

    /** MediaRecorder(Context) exists only on API 31+; the framework constructor is deprecated there. */
    @Suppress("DEPRECATION")
    private fun createMediaRecorder(): MediaRecorder =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else MediaRecorder()

    /**
     * Releases the newly built recorder it is passed, which was never stored in the field.
     */
    private fun fail(recorder: MediaRecorder, error: Throwable): Result<Unit> {
        Log.e(TAG, "Failed to start recording", error)
        recorder.safeRelease()
        this.recorder = null
        isActive = false
        isPaused = false
        return Result.failure(error)
    }

    private fun releaseInternal() {
        recorder?.safeRelease()
        recorder = null
        isActive = false
        isPaused = false
    }

    /**
     * reset and release sit in separate try blocks, so a failing reset still lets release free the
     * native resource. The listener is cleared first so that teardown raises no error callback.
     */
    private fun MediaRecorder.safeRelease() {
        try {
            setOnErrorListener(null)
            reset()
        } catch (e: RuntimeException) {
            Log.d(TAG, "reset() failed", e)
        }
        try {
            release()
        } catch (e: RuntimeException) {
            Log.d(TAG, "release() failed", e)
        }
    }

    private fun notActive(): Result<Unit> = Result.failure(IllegalStateException("No recording in progress"))

    private companion object {
        const val TAG = "MediaRecorderAudioRec"
    }
}
