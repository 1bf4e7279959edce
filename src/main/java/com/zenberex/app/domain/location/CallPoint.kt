package com.zenberex.app.domain.location

/**
 * Where our phone was measured around the call.
 *
 * `classification` is the PRIMARY label; the rest is detail for when the caller
 * wants it.
 */
data class CallPoint(
    val classification: LocationClass,
    val fix: LocationFix? = null,
    /**
     * Distance outside the call window, in ms — only when [classification] is
     * BEFORE_CALL / AFTER_CALL.
     */
    val offsetMs: Long? = null,
    val reason: UnavailableReason? = null,
)
