package com.zenberex.app.domain.location

import com.zenberex.app.domain.model.CallDirection

/**
 * Classifies a captured fix against the call window.
 *
 * The window is padded by [TOLERANCE_MS] on both sides, so a fix taken a couple
 * of seconds outside the call still counts as "during".
 */
object LocationClassifier {

    /**
     * Bounds are inclusive: a fix exactly 5 s before start or after end is still DURING_CALL.
     */
    const val TOLERANCE_MS = 5_000L

    /**
     * Wider grace used by [classifyAround] when no tolerance is given, for
     * stamping a single instant rather than a call window.
     */
    const val TEXT_TOLERANCE_MS = 60_000L

    fun classify(attempt: FixAttempt, callStartMillis: Long, callEndMillis: Long): CallPoint =
        when (attempt) {
            is FixAttempt.Failed -> CallPoint(LocationClass.UNAVAILABLE, reason = attempt.reason)
            is FixAttempt.Got -> classify(attempt.fix, callStartMillis, callEndMillis)
        }

    fun classify(fix: LocationFix, callStartMillis: Long, callEndMillis: Long): CallPoint {
        // An end before the start is treated as a zero-length call.
        val end = maxOf(callEndMillis, callStartMillis)
        val t = fix.timeMillis
        return when {
            // offsetMs is taken from the unpadded edge, so it always exceeds TOLERANCE_MS. For
            // example, start 100_000 and a fix at 90_000 give BEFORE_CALL with offset 10_000.
            t < callStartMillis - TOLERANCE_MS ->
                CallPoint(LocationClass.BEFORE_CALL, fix, offsetMs = callStartMillis - t)
            // Uses the clamped end, so a reversed window still includes the start instant.
            t > end + TOLERANCE_MS ->
                CallPoint(LocationClass.AFTER_CALL, fix, offsetMs = t - end)
            else -> CallPoint(LocationClass.DURING_CALL, fix)
        }
    }

    /** Classifies a fix against a single instant, padded by [toleranceMs] on both sides. */
    fun classifyAround(
        attempt: FixAttempt,
        atMillis: Long,
        toleranceMs: Long = TEXT_TOLERANCE_MS,
    ): CallPoint =
        when (attempt) {
            is FixAttempt.Failed -> CallPoint(LocationClass.UNAVAILABLE, reason = attempt.reason)
            is FixAttempt.Got -> {
                val t = attempt.fix.timeMillis
                when {
                    // Same inclusive bounds as classify. With the default 60 s, a fix at atMillis
                    // - 60_000 is still DURING_CALL.
                    t < atMillis - toleranceMs ->
                        CallPoint(LocationClass.BEFORE_CALL, attempt.fix, offsetMs = atMillis - t)
                    t > atMillis + toleranceMs ->
                        CallPoint(LocationClass.AFTER_CALL, attempt.fix, offsetMs = t - atMillis)
                    else -> CallPoint(LocationClass.DURING_CALL, attempt.fix)
                }
            }
        }

    /**
     * Both attempts are judged against the same window, so the start/end role does not affect the
     * label.
     */
    fun build(
        recordingUri: String,
        callStartMillis: Long,
        callEndMillis: Long,
        direction: CallDirection,
        number: String?,
        contactName: String?,
        start: FixAttempt,
        end: FixAttempt,
    ): CallLocation =
        CallLocation(
            recordingUri = recordingUri,
            callStartMillis = callStartMillis,
            callEndMillis = callEndMillis,
            direction = direction,
            number = number,
            contactName = contactName,
            start = classify(start, callStartMillis, callEndMillis),
            end = classify(end, callStartMillis, callEndMillis),
        )
}
