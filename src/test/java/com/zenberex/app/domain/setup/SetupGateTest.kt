package com.zenberex.app.domain.setup

import com.zenberex.app.domain.setup.SetupItem.AudioFiles
import com.zenberex.app.domain.setup.SetupItem.Microphone
import com.zenberex.app.domain.setup.SetupItem.Phone
import org.junit.Assert.assertEquals
import org.junit.Test

class SetupGateTest {
    private val autoRecord = FeatureState(autoRecordEnabled = true, showSamsungRecordings = false)
    private fun snap(vararg s: SetupItem) = SetupSnapshot(s.toSet())

    @Test fun firstRunWithCoreMissingShowsFullGuide() =
        assertEquals(OnboardingDecision.FullGuide(setOf(Microphone)), SetupGate.decide(false, snap(AudioFiles, Phone), autoRecord))

    @Test fun firstRunWithCoreSatisfiedShowsNothing() =
        assertEquals(OnboardingDecision.None, SetupGate.decide(false, snap(AudioFiles, Phone, Microphone), autoRecord))

    @Test fun afterOnboardingOnlyItemsOfEnabledFeaturesAreAsked() {
        val d = SetupGate.decide(true, snap(Phone), autoRecord) // AudioFiles missing too, but Samsung is off
        assertEquals(OnboardingDecision.MissingOnly(setOf(Microphone)), d)
        assertEquals(listOf(Microphone), SetupGate.itemsToShow(d))
    }

    @Test fun snoozingEveryMissingItemSilencesTheGate() {
        assertEquals(OnboardingDecision.None, SetupGate.decide(true, snap(), autoRecord, setOf(Phone, Microphone)))
        assertEquals(OnboardingDecision.MissingOnly(setOf(Phone, Microphone)), SetupGate.decide(true, snap(), autoRecord, setOf(Phone)))
    }
}
