/*
 * Records mono 16-bit PCM from an AudioRecord, passes each block through a VoiceProcessor and
 * feeds it to an AacEncoder that writes to the destination's file descriptor. start checks
 * permission and format, starts capture, attaches optional platform gain control and noise
 * suppression, then opens the encoder and spawns a worker thread running captureLoop. The worker
 * and callers share volatile flags and counters that pause, resume, pollMaxAmplitude and stop read
 * or reset. stop and cancel must halt the worker before closing the encoder and before cleanup
 * releases the capture and its effects.
 */
package com.zenberex.app.data.recorder

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor
import android.util.Log
import androidx.core.content.ContextCompat
import com.zenberex.app.data.audio.AacEncoder
import com.zenberex.app.domain.audio.Db
import com.zenberex.app.domain.audio.Pcm
import com.zenberex.app.domain.audio.RecordingProcessing
import com.zenberex.app.domain.audio.VoiceProcessor
import com.zenberex.app.domain.model.AudioConfig
import com.zenberex.app.domain.model.AudioSourceOption
import com.zenberex.app.domain.recorder.AudioRecorder
import com.zenberex.app.domain.recorder.RecordingDestination
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.IOException
import java.util.Locale
import javax.inject.Inject
import kotlin.math.abs

/**
 * Enhanced pipeline: raw [AudioRecord] pull loop → [VoiceProcessor] (DSP) →
 * [AacEncoder] (PCM→AAC).
 *
 * Threading: [AudioRecord.read] blocks, so capture runs on a dedicated worker thread.
 */
class AudioRecordAacRecorder @Inject constructor(
  @ApplicationContext private val context: Context,
) : AudioRecorder {

  /** Processing settings applied to the next recording started with [start]. */
  var processing: RecordingProcessing = RecordingProcessing()

  private var record: AudioRecord? = null
  private var encoder: AacEncoder? = null
  private var processor: VoiceProcessor? = null
  private var worker: Thread? = null
  @Volatile private var running = false
  @Volatile private var paused = false
  private var active = false   // not gated by `record != null`; `record` is cleared by stop/cancel
  /**
   * Largest post-DSP sample magnitude since the last poll; the worker raises it and
   * pollMaxAmplitude resets it to 0.
   */
  @Volatile private var meterPeak = 0
  /**
   * Set by the capture loop when it fails, cleared on each start, and appended to the summary by
   * stop.
   */
  @Volatile private var workerError: Throwable? = null
  private var summary: String? = null
  private var errorListener: ((Throwable) -> Unit)? = null
  private var sampleRate = 0

  override val isActive: Boolean get() = active
  override val isPaused: Boolean get() = paused
  override val sessionSummary: String? get() = summary

  @SuppressLint("MissingPermission")
  override fun start(destination: RecordingDestination, config: AudioConfig, source: AudioSourceOption): Result<Unit> {
    // record is non-null exactly while a session owns the capture; cleanup clears it, so start
    // works again after stop or cancel.
    if (record != null) return Result.failure(IllegalStateException("A recording is already in progress"))
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
      return Result.failure(SecurityException("RECORD_AUDIO not granted"))
    }
    val sr = config.sampleRateHz
    val minBuf = AudioRecord.getMinBufferSize(sr, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
    // getMinBufferSize returns a negative error code for unsupported parameters, hence the <= 0
    // check.
    if (minBuf <= 0) return Result.failure(IOException("Unsupported capture format ($sr Hz)"))

    val rec = try {
      // Buffer is the larger of four times the minimum and sr / 2 bytes. At 16000 Hz with a
      // 1280-byte minimum this is max(5120, 8000) = 8000 bytes, a quarter second of 16-bit mono.
      AudioRecord(toPlatformSource(source), sr, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
        maxOf(minBuf * 4, sr / 2))
    } catch (e: Exception) { return Result.failure(e) }
    // Construction can return an uninitialised object, which must still be released.
    if (rec.state != AudioRecord.STATE_INITIALIZED) {
      rec.release()
      return Result.failure(IOException("AudioRecord could not be initialised for ${source.label}"))
    }

    // Platform AGC/NS act on the raw capture session, before our DSP chain.
    attachEffects(rec)

    try { rec.startRecording() } catch (e: Exception) { cleanup(rec); return Result.failure(e) }
    // startRecording can return without recording when another client holds the microphone.
    if (rec.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
      cleanup(rec); return Result.failure(IOException("Microphone busy or blocked (${source.label})"))
    }

    // The encoder is created last, so a failure only has to undo the capture; channel count 1
    // matches CHANNEL_IN_MONO.
    val enc = try { AacEncoder(destination.fileDescriptor(), sr, 1, config.bitRate) }
    catch (e: Exception) { cleanup(rec); return Result.failure(e) }

    record = rec
    encoder = enc
    sampleRate = sr
    sourceLabel = source.label
    // Built from the current processing value, so later changes only affect the next start.
    processor = VoiceProcessor(processing.toProcessingParams(), sr, 1)
    workerError = null
    blocks = 0; zeroBlocks = 0; meterPeak = 0; paused = false
    running = true; active = true
    summary = "engine=Enhanced, source=${source.label}, ${describeProcessing()}"
    // The worker gets its own references to rec and enc and keeps using them after the fields are
    // cleared.
    worker = Thread({ captureLoop(rec, enc, processor!!) }, "EnhancedRecorder").also { it.start() }
    return Result.success(Unit)
  }

  private var sourceLabel: String = ""

  private fun captureLoop(rec: AudioRecord, enc: AacEncoder, proc: VoiceProcessor) {
    val input = ShortArray(BLOCK)
    val work = FloatArray(BLOCK)
    try {
      while (running) {
        val read = rec.read(input, 0, input.size)
        // A negative read is an error code; throwing routes it to the catch below.
        if (read < 0) throw IOException("AudioRecord.read error $read")
        // While paused, blocks are still read and thrown away, so the buffer drains but the paused
        // span is not encoded or counted.
        if (read == 0 || paused) continue
        blocks++
        // Exact "input was a wall of zeros" signal: RAW mic in, before any gain.
        val rawPeak = (0 until read).maxOf { abs(input[it].toInt()) }
        // stop warns only when every counted block was entirely zero.
        if (rawPeak == 0) zeroBlocks++
        Pcm.toFloat(input, read, work); proc.process(work, read); Pcm.toShort(work, read, input)
        // Post-DSP peak: what actually goes to the encoder, used as the meter source.
        var outPeak = 0
        for (i in 0 until read) outPeak = maxOf(outPeak, abs(input[i].toInt()))
        meterPeak = maxOf(meterPeak, outPeak)
        enc.encode(input, read)
      }
    } catch (t: Throwable) {
      Log.e(TAG, "Capture loop failed", t)
      workerError = t
      // Failures after running was cleared are kept in workerError but not reported to the
      // listener.
      if (running) errorListener?.invoke(t)
    }
  }

  @Volatile private var blocks = 0
  @Volatile private var zeroBlocks = 0

  /**
   * Pausing only sets a flag that the worker checks after each read.
   */
  override fun pause(): Result<Unit> =
    if (!isActive) notActive() else if (paused) Result.failure(IllegalStateException("Already paused"))
    else { paused = true; Result.success(Unit) }

  override fun resume(): Result<Unit> =
    if (!isActive) notActive() else if (!paused) Result.failure(IllegalStateException("Not paused"))
    else { paused = false; Result.success(Unit) }

  override fun stop(): Result<Unit> {
    val rec = record ?: return notActive()
    val enc = encoder
    // The worker is stopped first, waiting up to JOIN_TIMEOUT_MS, so it no longer feeds the
    // encoder when finish runs.
    stopWorker(rec)
    // A missing encoder counts as not finalised.
    val finalised = enc?.finish() == true
    val durationMs = enc?.durationMs ?: 0L
    enc?.close()
    // Session summary: engine, source, processing settings, measured levels and duration.
    val s = StringBuilder("engine=Enhanced, source=$sourceLabel, ${describeProcessing()}")
    processor?.let {
      s.append(", input peak %.1f dBFS, input avg %.1f dBFS, output peak %.1f dBFS"
        .format(Locale.ROOT, Db.fromLinear(it.inputPeak), it.inputRmsDb, Db.fromLinear(it.outputPeak)))
    }
    // Integer division truncates: 1999 ms is shown as 1 s.
    s.append(", ${durationMs / 1000} s")
    if (blocks > 0 && zeroBlocks == blocks) s.append(", WARNING: input was all zeros (microphone blocked/silenced)")
    workerError?.let { s.append(", error: ${it.message}") }
    summary = s.toString()
    cleanup(rec)
    // Both conditions are needed. A finalised 250 ms file still fails, though the summary is
    // already set.
    return if (finalised && durationMs >= MIN_VALID_MS) Result.success(Unit)
    else Result.failure(IOException("No valid audio captured (${durationMs} ms)"))
  }

  /**
   * Same teardown as stop, but without finishing the encoder or building a summary. Does nothing
   * when no session exists.
   */
  override fun cancel() {
    val rec = record ?: return
    stopWorker(rec)
    encoder?.close()
    cleanup(rec)
  }

  override fun pollMaxAmplitude(): Int {
    if (!isActive || paused) return 0
    // Read-and-reset, so each poll reports the peak since the previous one.
    val peak = meterPeak.also { meterPeak = 0 }
    return peak.coerceIn(0, AudioRecorder.MAX_AMPLITUDE)
  }

  override fun setOnErrorListener(listener: ((Throwable) -> Unit)?) { errorListener = listener }

  override fun release() { cancel(); errorListener = null }

  /** Platform effects attached to the capture session when enabled in [processing]. */
  private var agc: AutomaticGainControl? = null
  private var ns: NoiseSuppressor? = null
  private var effectsLabel: String = ""
  /**
   * Each enabled effect adds a label. It is "failed" when create throws, returns null or leaves
   * the effect disabled. Any created instance is kept so cleanup can release it.
   */
  private fun attachEffects(rec: AudioRecord) {
    val parts = mutableListOf<String>()
    if (processing.autoGainControl) {
      val label = if (AutomaticGainControl.isAvailable()) {
        runCatching { AutomaticGainControl.create(rec.audioSessionId)?.apply { setEnabled(true) } }.getOrNull().also { agc = it }
          ?.let { if (it.enabled) "AGC on" else "AGC failed" } ?: "AGC failed"
      } else "AGC unavailable"
      parts.add(label)
    }
    if (processing.noiseSuppressor) {
      val label = if (NoiseSuppressor.isAvailable()) {
        runCatching { NoiseSuppressor.create(rec.audioSessionId)?.apply { setEnabled(true) } }.getOrNull().also { ns = it }
          ?.let { if (it.enabled) "NS on" else "NS failed" } ?: "NS failed"
      } else "NS unavailable"
      parts.add(label)
    }
    // Empty when neither effect is enabled, so describeProcessing then omits it.
    effectsLabel = parts.joinToString()
  }

  private fun describeProcessing(): String {
    val p = processing
    // The sign is always printed, so 6.0 becomes "+6 dB" and -3.0 becomes "-3 dB".
    val sb = StringBuilder("mic gain %+.0f dB".format(Locale.ROOT, p.micGainDb))
    sb.append(", auto level ").append(if (p.autoLevel) "on" else "off")
    if (effectsLabel.isNotEmpty()) sb.append(", ").append(effectsLabel)
    return sb.toString()
  }

  private fun stopWorker(rec: AudioRecord) {
    // Clearing running first makes the loop exit after its current read; rec.stop releases a read
    // that is blocked.
    running = false
    runCatching { rec.stop() }
    worker?.join(JOIN_TIMEOUT_MS)
    worker = null
  }

  /**
   * Releases effects before the record and resets every session flag. The worker, processor and
   * summary are left in place.
   */
  private fun cleanup(rec: AudioRecord) {
    agc?.let { runCatching { it.release() } }
    ns?.let { runCatching { it.release() } }
    agc = null; ns = null
    runCatching { rec.release() }
    record = null; encoder = null; active = false; paused = false; running = false
  }

  private fun toPlatformSource(source: AudioSourceOption): Int = when (source) {
    AudioSourceOption.Default -> MediaRecorder.AudioSource.DEFAULT
    AudioSourceOption.Mic -> MediaRecorder.AudioSource.MIC
    AudioSourceOption.VoiceRecognition -> MediaRecorder.AudioSource.VOICE_RECOGNITION
    AudioSourceOption.VoiceCommunication -> MediaRecorder.AudioSource.VOICE_COMMUNICATION
    AudioSourceOption.Camcorder -> MediaRecorder.AudioSource.CAMCORDER
  }

  private fun notActive(): Result<Unit> = Result.failure(IllegalStateException("No recording in progress"))

  private companion object {
    const val TAG = "AudioRecordAacRecorder"
    const val BLOCK = 2048
    const val JOIN_TIMEOUT_MS = 3000L
    const val MIN_VALID_MS = 300L
  }
}
