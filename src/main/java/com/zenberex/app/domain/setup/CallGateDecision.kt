package com.zenberex.app.domain.setup

/**
 * The outcome of [CallGate.decide].
 *
 * [allowed] — true iff record-on-call may start.
 * [blockers] — reasons that prevent recording (hard requirements).
 * [warnings] — non-blocking advisories that NEVER gate [allowed].
 */
data class CallGateDecision(
    val allowed: Boolean,
    val blockers: List<String>,
    val warnings: List<String>,
) {
    /**
     * One-line summary, e.g. "BLOCK; blocked by: auto-record OFF, Phone permission missing"; empty
     * lists add no segment.
     */
    fun describe(): String = buildString {
        append(if (allowed) "ALLOW" else "BLOCK")
        if (blockers.isNotEmpty()) append("; blocked by: ${blockers.joinToString()}")
        if (warnings.isNotEmpty()) append("; warnings (not blocking): ${warnings.joinToString()}")
    }
}
