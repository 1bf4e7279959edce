package com.zenberex.app.domain.location

import com.zenberex.app.domain.model.CallDirection

/**
 * Where the phone was around a call.
 *
 *   start  ==  the point captured for the moment the call began
 *   end    ==  the point captured for the moment the call ended
 *
 * Whether a point actually falls *during* the call is decided by comparing its
 * fix's own timestamp against the call window ([LocationClassifier]), so a
 * point's nominal role says nothing about the data in it.
 */
data class CallLocation(
    val recordingUri: String,
    val callStartMillis: Long,
    val callEndMillis: Long,
    val direction: CallDirection,
    val number: String?,
    val contactName: String?,
    val start: CallPoint,
    val end: CallPoint,
) {
    /**
     * Where the card should map: the point classified as during the call if
     * there is one, otherwise the first point with a fix, otherwise [start].
     */
    val best: CallPoint
        get() =
            listOf(start, end).firstOrNull { it.classification == LocationClass.DURING_CALL }
                ?: listOf(start, end).firstOrNull { it.fix != null }
                ?: start

    /**
     * True even when both points are BEFORE_CALL or AFTER_CALL, since those carry a fix too. It
     * does not mean a during-call fix exists. When false, best falls back to start, which is then
     * UNAVAILABLE.
     */
    val hasFix: Boolean get() = start.fix != null || end.fix != null
}
