package com.zenberex.app.data.player

import android.content.Context
import android.media.MediaPlayer
import android.media.audiofx.DynamicsProcessing
import android.media.audiofx.LoudnessEnhancer
import android.net.Uri
import com.zenberex.app.data.audio.AudioFileInfo
import com.zenberex.app.domain.audio.AudioAdjustment
import com.zenberex.app.domain.model.EffectsSupport
import com.zenberex.app.domain.model.PlaybackState
import com.zenberex.app.domain.model.Recording
import com.zenberex.app.domain.player.AudioPlayer
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * [AudioPlayer] over the platform [MediaPlayer]. The current [AudioAdjustment] is applied live
 * with the platform's audio effects on the player's session: [DynamicsProcessing] gives the
 * per-side gains, the leveler (a compressor with make-up gain) and the volume; where it is
 * missing, [LoudnessEnhancer] gives the volume alone ([EffectsSupport.VolumeOnly]).
 * The position is polled on [scope] while playing.
 */
class MediaPlayerAudioPlayer @Inject constructor(
    @ApplicationContext private val context: Context,
    private val scope: CoroutineScope,
) : AudioPlayer {

    private val _state = MutableStateFlow(PlaybackState())
    override val state: StateFlow<PlaybackState> = _state.asStateFlow()

    private var player: MediaPlayer? = null
    private var dynamics: DynamicsProcessing? = null
    private var loudness: LoudnessEnhancer? = null
    private var adjustment = AudioAdjustment()
    private var ticker: Job? = null

    override fun playOrToggle(recording: Recording) {
        val current = player
        if (current != null && _state.value.recordingId == recording.id) {
            if (current.isPlaying) pause() else start(current)
            return
        }
        release()
        val channels = AudioFileInfo.read(context, Uri.parse(recording.uri))?.channels?.coerceIn(1, 2) ?: 1
        _state.value = PlaybackState(recordingId = recording.id, channelCount = channels)
        val mp = MediaPlayer()
        player = mp
        mp.setOnCompletionListener {
            ticker?.cancel()
            _state.update { it.copy(isPlaying = false, positionMs = it.durationMs) }
        }
        mp.setOnErrorListener { _, what, extra ->
            fail("Playback failed ($what, $extra)")
            true
        }
        try {
            mp.setDataSource(context, Uri.parse(recording.uri))
            mp.prepare()
        } catch (e: Exception) {
            fail("Cannot play ${recording.name}: ${e.message ?: e.javaClass.simpleName}")
            return
        }
        attachEffects(mp.audioSessionId, channels)
        _state.update { it.copy(durationMs = mp.duration.toLong().coerceAtLeast(0L)) }
        start(mp)
    }

    override fun pause() {
        val mp = player ?: return
        if (mp.isPlaying) mp.pause()
        ticker?.cancel()
        _state.update { it.copy(isPlaying = false, positionMs = mp.currentPosition.toLong()) }
    }

    override fun stop() {
        release()
        _state.value = PlaybackState()
    }

    override fun seekTo(positionMs: Long) {
        val mp = player ?: return
        mp.seekTo(positionMs.toInt())
        _state.update { it.copy(positionMs = positionMs) }
    }

    override fun setAdjustment(adjustment: AudioAdjustment) {
        this.adjustment = adjustment.normalized()
        applyAdjustment()
    }

    override fun release() {
        ticker?.cancel()
        dynamics?.release(); dynamics = null
        loudness?.release(); loudness = null
        player?.release(); player = null
    }

    private fun start(mp: MediaPlayer) {
        mp.start()
        _state.update { it.copy(isPlaying = true, error = null) }
        ticker?.cancel()
        ticker = scope.launch {
            while (isActive && player === mp) {
                runCatching { mp.currentPosition.toLong() }.onSuccess { pos -> _state.update { it.copy(positionMs = pos) } }
                delay(POLL_MS)
            }
        }
    }

    private fun fail(message: String) {
        release()
        _state.update { it.copy(isPlaying = false, error = message) }
    }

    private fun attachEffects(session: Int, channels: Int) {
        dynamics = runCatching {
            val config = DynamicsProcessing.Config.Builder(
                DynamicsProcessing.VARIANT_FAVOR_FREQUENCY_RESOLUTION, channels,
                false, 0, true, 1, false, 0, true,
            ).build()
            DynamicsProcessing(0, session, config).apply { enabled = true }
        }.getOrNull()
        if (dynamics == null) {
            loudness = runCatching { LoudnessEnhancer(session).apply { enabled = true } }.getOrNull()
        }
        val support = when {
            dynamics != null -> EffectsSupport.Full
            loudness != null -> EffectsSupport.VolumeOnly
            else -> EffectsSupport.Unavailable
        }
        _state.update { it.copy(effectsSupport = support) }
        applyAdjustment()
    }

    /** Maps the adjustment onto the effects: side gains + volume as input gain, boost as a leveler. */
    private fun applyAdjustment() {
        val a = adjustment
        runCatching {
            dynamics?.let { dp ->
                val params = a.toProcessingParams(_state.value.channelCount)
                for (ch in 0 until _state.value.channelCount) {
                    dp.setInputGainbyChannel(ch, (params.channelGainsDb.getOrNull(ch) ?: 0f) + a.volumeDb)
                    dp.setMbcBandByChannelIndex(ch, 0, compressorFor(a.boostQuietVoice))
                    dp.setLimiterByChannelIndex(ch, DynamicsProcessing.Limiter(true, true, 0, 1f, 60f, 10f, -1.5f, 0f))
                }
            }
            loudness?.setTargetGain((a.volumeDb * 100).toInt())
        }
    }

    /** One full-band compressor: the stronger the boost, the lower the threshold and the more make-up gain. */
    private fun compressorFor(boost: Float) = DynamicsProcessing.MbcBand(
        boost > 0f, 20_000f, 5f, 120f, 1f + 3f * boost, -20f - 20f * boost, 6f, -90f, 1f, 0f, 12f * boost,
    )

    private companion object {
        const val POLL_MS = 200L
    }
}
