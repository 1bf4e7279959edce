package com.zenberex.app.domain.audio

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class AudioAdjustmentTest {
    @Test fun stereoGainsFollowSwapAndMonoHasNone() {
        val a = AudioAdjustment(otherCallerDb = 3f, myVoiceDb = -6f)
        assertEquals(listOf(3f, -6f), a.toProcessingParams(2).channelGainsDb)
        assertEquals(listOf(-6f, 3f), a.copy(swapChannels = true).toProcessingParams(2).channelGainsDb)
        assertEquals(emptyList<Float>(), a.copy(swapChannels = true).toProcessingParams(1).channelGainsDb)
    }

    @Test fun boostZeroMeansNoLevelerAndVolumeIsOutputGain() {
        val p = AudioAdjustment(boostQuietVoice = 0f, volumeDb = 6f).toProcessingParams(1)
        assertNull(p.leveler)
        assertEquals(6f, p.outputGainDb, 0f)
        assertEquals(12f, AudioAdjustment(boostQuietVoice = 0.5f).toProcessingParams(1).leveler!!.maxBoostDb, 0f)
    }

    @Test fun parseReadsSerializeBack() {
        val a = AudioAdjustment(0.35f, 7.5f, -3f, 12f, swapChannels = true)
        assertEquals(a, AudioAdjustment.parse(a.serialize()))
        assertNull(AudioAdjustment.parse(null))
        assertNull(AudioAdjustment.parse("1;2;x;4;0"))
    }

    @Test fun normalizedClampsRangesAndSnapsBoostToFivePercent() {
        assertEquals(AudioAdjustment(1f, 15f, -12f, 18f), AudioAdjustment(1.4f, 20f, -30f, 40f).normalized())
        assertEquals(0.4f, AudioAdjustment(boostQuietVoice = 0.42f).normalized().boostQuietVoice, 0f)
    }
}
