package com.zenberex.app.domain.setup

import com.zenberex.app.domain.setup.SetupStep.AutoRecord
import com.zenberex.app.domain.setup.SetupStep.Battery
import com.zenberex.app.domain.setup.SetupStep.Contacts
import com.zenberex.app.domain.setup.SetupStep.Location
import com.zenberex.app.domain.setup.SetupStep.Microphone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CallGateTest {
    @Test fun autoRecordOffAndMissingPermissionBlock() {
        val d = CallGate.decide(autoRecord = false, missing = listOf(Contacts, Microphone), warnings = emptyList())
        assertFalse(d.allowed)
        assertEquals(listOf("auto-record OFF", "Microphone permission missing"), d.blockers)
    }

    @Test fun nonBlockingStepsOnlyWarn() {
        val d = CallGate.decide(true, missing = listOf(Battery, Contacts), warnings = listOf(Location, Battery, AutoRecord))
        assertTrue(d.allowed)
        assertEquals(listOf("Location", "Battery", "Contacts"), d.warnings)
    }
}
