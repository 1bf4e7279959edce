package com.zenberex.app.domain.location

import com.zenberex.app.domain.location.LocationClass.AFTER_CALL
import com.zenberex.app.domain.location.LocationClass.BEFORE_CALL
import com.zenberex.app.domain.location.LocationClass.DURING_CALL
import com.zenberex.app.domain.location.LocationClass.UNAVAILABLE
import com.zenberex.app.domain.location.LocationClassifier.TOLERANCE_MS
import com.zenberex.app.domain.model.CallDirection
import org.junit.Assert.assertEquals
import org.junit.Test

class LocationClassifierTest {
    private val start = 100_000L
    private val end = 160_000L
    private fun fix(t: Long) = LocationFix(1.0, 2.0, t, null, "gps")
    private fun classify(t: Long, callEnd: Long = end) = LocationClassifier.classify(fix(t), start, callEnd)

    @Test fun failedAttemptIsUnavailableWithReason() =
        assertEquals(
            CallPoint(UNAVAILABLE, reason = UnavailableReason.Timeout),
            LocationClassifier.classify(FixAttempt.Failed(UnavailableReason.Timeout), start, end),
        )

    @Test fun fixIsClassifiedAgainstThePaddedWindow() {
        assertEquals(CallPoint(BEFORE_CALL, fix(start - TOLERANCE_MS - 1), offsetMs = TOLERANCE_MS + 1), classify(start - TOLERANCE_MS - 1))
        assertEquals(DURING_CALL, classify(start - TOLERANCE_MS).classification)
        assertEquals(DURING_CALL, classify(end + TOLERANCE_MS).classification)
        assertEquals(CallPoint(AFTER_CALL, fix(end + TOLERANCE_MS + 1), offsetMs = TOLERANCE_MS + 1), classify(end + TOLERANCE_MS + 1))
    }

    @Test fun endBeforeStartCountsAsZeroLengthCall() =
        assertEquals(CallPoint(AFTER_CALL, fix(start + TOLERANCE_MS + 1), offsetMs = TOLERANCE_MS + 1), classify(start + TOLERANCE_MS + 1, start - 50_000))

    @Test fun classifyAroundUsesTextToleranceUnlessGiven() {
        val around = { t: Long, tol: Long? ->
            if (tol == null) LocationClassifier.classifyAround(FixAttempt.Got(fix(t)), start)
            else LocationClassifier.classifyAround(FixAttempt.Got(fix(t)), start, tol)
        }
        assertEquals(DURING_CALL, around(start + 60_000, null).classification)
        assertEquals(CallPoint(BEFORE_CALL, fix(start - 60_001), offsetMs = 60_001), around(start - 60_001, null))
        assertEquals(AFTER_CALL, around(start + 1_001, 1_000).classification)
    }

    @Test fun buildClassifiesStartAndEndAndPicksTheDuringPoint() {
        val loc = LocationClassifier.build(
            "u", start, end, CallDirection.Incoming, "555", "Ann",
            FixAttempt.Got(fix(start - 600_000)), FixAttempt.Got(fix(end)),
        )
        assertEquals(CallPoint(BEFORE_CALL, fix(start - 600_000), offsetMs = 600_000), loc.start)
        assertEquals(CallPoint(DURING_CALL, fix(end)), loc.end)
        assertEquals(loc.end, loc.best)
    }
}
