package com.zenberex.app.domain.location

/**
 * Result of one attempt to get a fix for a known call: either a fix or the
 * reason none was obtained. Pure data; no Android types (domain layer).
 */
sealed interface FixAttempt {
    /**
     * Only this case reaches the time-window comparison.
     */
    data class Got(val fix: LocationFix) : FixAttempt
    /**
     * Becomes an UNAVAILABLE point carrying this reason.
     */
    data class Failed(val reason: UnavailableReason) : FixAttempt
}
