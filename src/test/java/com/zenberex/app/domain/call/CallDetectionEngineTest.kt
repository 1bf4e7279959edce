package com.zenberex.app.domain.call

import com.zenberex.app.domain.call.CallDetectionEngine.Companion.STALE_AFTER_MS
import com.zenberex.app.domain.call.DetectionSource.Broadcast
import com.zenberex.app.domain.call.DetectionSource.ReliableService
import com.zenberex.app.domain.call.PhoneCallState.Idle
import com.zenberex.app.domain.call.PhoneCallState.OffHook
import com.zenberex.app.domain.call.PhoneCallState.Ringing
import com.zenberex.app.domain.model.CallDirection.Incoming
import com.zenberex.app.domain.model.CallDirection.Outgoing
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CallDetectionEngineTest {
    private var clock = 1_000L
    private val engine = CallDetectionEngine(now = { clock })
    private fun report(state: PhoneCallState, number: String? = null, source: DetectionSource = Broadcast) =
        engine.onPhoneState(source, state, number)
    private fun restored(updatedAt: Long) =
        CallDetectionEngine({ clock }, TrackerSnapshot(OffHook, Incoming, "555", updatedAt))

    @Test fun answeredIncomingCallStartsThenEnds() {
        assertNull(report(Ringing, "555").event)
        assertEquals(CallEvent.Started(Incoming, "555"), report(OffHook).event)
        assertEquals(CallEvent.Ended(Incoming, "555"), report(Idle).event)
        assertEquals(Idle, engine.state)
    }

    @Test fun offHookFromIdleIsOutgoing() =
        assertEquals(CallEvent.Started(Outgoing, "777"), report(OffHook, "777").event)

    @Test fun ringingThenIdleIsMissed() {
        report(Ringing, "555")
        assertEquals(CallEvent.Missed("555"), report(Idle).event)
    }

    @Test fun ringingDuringCallIsIgnored() {
        report(OffHook, "777")
        val r = report(Ringing, "999")
        assertNull(r.event)
        assertFalse(r.changedState)
        assertEquals(CallEvent.Ended(Outgoing, "777"), report(Idle).event)
    }

    @Test fun secondSourceRepeatingTheStateIsADuplicate() {
        report(Ringing, "555")
        val r = report(Ringing, "555", ReliableService)
        assertTrue(r.duplicateSuppressed)
        assertFalse(r.changedState)
        assertEquals(Broadcast, r.source)
        assertEquals(1, engine.duplicates)
    }

    @Test fun numberArrivingOffHookIsResolved() {
        assertEquals(CallEvent.Started(Outgoing, null), report(OffHook).event)
        clock = 9_000L
        val r = report(OffHook, "555", ReliableService)
        assertEquals(CallEvent.NumberResolved("555"), r.event)
        assertFalse(r.duplicateSuppressed)
        assertEquals(TrackerSnapshot(OffHook, Outgoing, "555", 9_000L), engine.snapshot())
    }

    @Test fun snapshotNoOlderThanStaleLimitIsResumed() {
        clock = 10 + STALE_AFTER_MS
        assertEquals(CallEvent.Ended(Incoming, "555"), restored(10).onPhoneState(Broadcast, Idle, null).event)
    }

    @Test fun staleSnapshotIsDropped() {
        clock = 11 + STALE_AFTER_MS
        val e = restored(10)
        assertEquals(Idle, e.state)
        assertNull(e.onPhoneState(Broadcast, Idle, null).event)
    }
}
