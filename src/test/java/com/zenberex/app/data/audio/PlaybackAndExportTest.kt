package com.zenberex.app.data.audio

import android.app.Application
import android.media.MediaFormat
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zenberex.app.data.calllog.AndroidCallLogRepository
import com.zenberex.app.data.diagnostics.DiagnosticsLog
import com.zenberex.app.data.player.MediaPlayerAudioPlayer
import com.zenberex.app.data.repository.MediaStoreRecordingsRepository
import com.zenberex.app.data.repository.publishRecording
import com.zenberex.app.data.settings.SharedPrefsSettingsRepository
import com.zenberex.app.domain.audio.AudioAdjustment
import com.zenberex.app.domain.model.Recording
import com.zenberex.app.stubs.MediaStoreStandIn
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.TestScope
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Clock
import java.time.Duration

@RunWith(AndroidJUnit4::class)
class PlaybackAndExportTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var repository: MediaStoreRecordingsRepository

    @Before
    fun setUp() {
        MediaStoreStandIn.register()
        repository = MediaStoreRecordingsRepository(
            app, Dispatchers.IO, AndroidCallLogRepository(app), DiagnosticsLog(app, Clock.systemUTC()), SharedPrefsSettingsRepository(app),
        )
        // The device's codecs: here a pass-through "AAC" decoder and encoder over 16-bit PCM.
        val passThrough = ShadowMediaCodec.CodecConfig(8192, 8192) { input, output -> output.put(input) }
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC, passThrough)
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, passThrough)
    }

    /** A stereo recording: the left channel silent, the right a steady tone. */
    private fun stereoRecording(): Recording = runBlocking {
        val pcm = ByteBuffer.allocate(FRAMES * 4).order(ByteOrder.nativeOrder())
        repeat(FRAMES) { i -> pcm.putShort(0); pcm.putShort(if (i % 2 == 0) 3000 else -3000) }
        val recording = repository.publishRecording("Call 555 0100_20240131_154501.m4a", ByteArray(0))
        val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 8000, 2)
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(app, Uri.parse(recording.uri)), format, pcm.array())
        recording
    }

    private fun samples(recording: Recording): ShortArray {
        val path = app.contentResolver.query(Uri.parse(recording.uri), arrayOf(MediaStore.MediaColumns.DATA), null, null, null)!!
            .use { it.moveToFirst(); it.getString(0) }
        val bytes = java.io.File(path).readBytes()
        return ShortArray(bytes.size / 2).also { ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder()).asShortBuffer().get(it) }
    }

    @Test
    fun exportPublishesAnAdjustedCopyAndKeepsTheOriginal() = runBlocking {
        val original = stereoRecording()
        val exporter = MediaCodecAudioExporter(app, repository, DiagnosticsLog(app, Clock.systemUTC()), Dispatchers.IO)
        assertEquals(2, exporter.channelCount(original))

        val copy = exporter.exportAdjusted(original, AudioAdjustment(swapChannels = true, otherCallerDb = 6f)).getOrThrow()

        assertEquals(setOf(original.uri, copy.uri), repository.snapshot().map { it.uri }.toSet())
        val out = samples(copy).toList().drop(200)
        val left = out.filterIndexed { i, _ -> i % 2 == 0 }.maxOf { kotlin.math.abs(it.toInt()) }
        val right = out.filterIndexed { i, _ -> i % 2 == 1 }.maxOf { kotlin.math.abs(it.toInt()) }
        // Swapped sides: the right channel is the other caller's, raised 6 dB; the left stays silent.
        assertTrue("right raised 6 dB: $right", right in 5800..6100)
        assertEquals(0, left)
    }

    @Test
    fun failedExportDiscardsItsDestination() = runBlocking {
        val unreadable = repository.publishRecording("Call 555 0101_20240131_154501.m4a", ByteArray(0))
        val exporter = MediaCodecAudioExporter(app, repository, DiagnosticsLog(app, Clock.systemUTC()), Dispatchers.IO)

        assertTrue(exporter.exportAdjusted(unreadable, AudioAdjustment(volumeDb = 3f)).isFailure)
        assertEquals(listOf(unreadable.uri), repository.snapshot().map { it.uri })
    }

    @Test
    fun playerPlaysPausesSeeksAndCompletes() {
        val recording = stereoRecording()
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(recording.uri)), ShadowMediaPlayer.MediaInfo(3000, 0))
        val player = MediaPlayerAudioPlayer(app, TestScope())

        player.playOrToggle(recording)
        assertTrue(player.state.value.isPlaying)
        assertEquals(3000L, player.state.value.durationMs)
        assertEquals(2, player.state.value.channelCount)
        player.playOrToggle(recording)
        assertFalse(player.state.value.isPlaying)
        player.seekTo(1000)
        assertEquals(1000L, player.state.value.positionMs)
        player.playOrToggle(recording)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertFalse(player.state.value.isPlaying)
        assertEquals(3000L, player.state.value.positionMs)
    }

    @Test
    fun unreadableRecordingEndsInAnError() {
        val recording = stereoRecording()
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.parse(recording.uri)), java.io.IOException("corrupt"))
        val player = MediaPlayerAudioPlayer(app, TestScope())

        player.playOrToggle(recording)

        assertNotNull(player.state.value.error)
        assertFalse(player.state.value.isPlaying)
    }

    @Test
    fun savedAdjustmentsComeBackForTheirRecordingOnly() {
        val adjustments = SharedPrefsPlaybackAdjustments(app)
        val adjustment = AudioAdjustment(boostQuietVoice = 0.5f, volumeDb = 3f)
        adjustments.set("content://media/1", adjustment)
        assertEquals(adjustment, adjustments.get("content://media/1"))
        assertNull(adjustments.get("content://media/2"))
        adjustments.clear("content://media/1")
        assertNull(adjustments.get("content://media/1"))
    }

    private companion object {
        const val FRAMES = 4000
    }
}
