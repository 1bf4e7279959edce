package com.zenberex.app.domain.call

import com.zenberex.app.domain.call.RecordingReadiness.MicrophoneAtRisk
import com.zenberex.app.domain.call.RecordingReadiness.MissingPermissions
import com.zenberex.app.domain.call.RecordingReadiness.Off
import com.zenberex.app.domain.call.RecordingReadiness.Ready
import com.zenberex.app.domain.call.RecordingReadiness.StartBlocked
import org.junit.Assert.assertEquals
import org.junit.Test

class RecordingStartPolicyTest {
    private fun ready(
        sdk: Int, reliable: Boolean = false, helper: Boolean = false, battery: Boolean = false,
        auto: Boolean = true, perms: Boolean = true,
    ) = RecordingStartPolicy.readiness(auto, perms, helper, reliable, battery, sdk)

    @Test fun contextPrecedenceIsServiceThenHelperThenBattery() {
        val p = RecordingStartPolicy
        assertEquals(StartContext.ReliableService, p.context(true, true, true))
        assertEquals(StartContext.AccessibilityHelper, p.context(false, true, true))
        assertEquals(StartContext.BatteryExemption, p.context(false, false, true))
        assertEquals(StartContext.Background, p.context(false, false, false))
    }

    @Test fun autoRecordOffThenPermissionsComeBeforeContext() {
        assertEquals(Off, ready(34, reliable = true, auto = false, perms = false))
        assertEquals(MissingPermissions, ready(34, reliable = true, perms = false))
    }

    @Test fun readinessFollowsSdkAndContext() {
        assertEquals(StartBlocked, ready(31))
        assertEquals(MicrophoneAtRisk, ready(30))
        assertEquals(Ready, ready(29))
        assertEquals(MicrophoneAtRisk, ready(34, battery = true))
        assertEquals(Ready, ready(34, helper = true))
    }
}
