package com.zenberex.app.domain.usecase

import com.zenberex.app.domain.model.CallDirection.Incoming
import com.zenberex.app.domain.model.CallDirection.Outgoing
import com.zenberex.app.domain.model.CallDirection.Unknown
import com.zenberex.app.domain.settings.AppSettings
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ShouldRecordCallUseCaseTest {
    private val record = ShouldRecordCallUseCase()
    private val on = AppSettings(autoRecordEnabled = true)

    @Test fun autoRecordOffRecordsNothing() = assertFalse(record(AppSettings(autoRecordEnabled = false), Incoming, "555"))

    @Test fun directionSwitchesDecide() {
        val noIncoming = on.copy(recordIncoming = false)
        assertFalse(record(noIncoming, Incoming, null))
        assertTrue(record(noIncoming, Outgoing, null))
        assertTrue(record(noIncoming, Unknown, null))
        assertFalse(record(noIncoming.copy(recordOutgoing = false), Unknown, null))
    }

    @Test fun excludedNumberMatchesLooselyAndNoNumberIsNotExcluded() {
        val s = on.copy(excludedNumbers = setOf("+1 (555) 123-4567"))
        assertFalse(record(s, Incoming, "5551234567"))
        assertTrue(record(s, Incoming, "5551234568"))
        assertTrue(record(s, Incoming, null))
    }
}
