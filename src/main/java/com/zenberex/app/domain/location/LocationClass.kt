package com.zenberex.app.domain.location

/** Where a fix sits relative to the call window. */
enum class LocationClass {
    /** The fix was taken while the call was in progress — the best answer. */
    DURING_CALL,

    /** A known fix, taken before or after the call window. */
    BEFORE_CALL,
    /**
     * Its offsetMs is measured from the window edge, not from the padded edge.
     */
    AFTER_CALL,

    /** No fix came back; the point carries the reason instead. */
    UNAVAILABLE,
}
