package com.zenberex.app.domain.call

/**
 * Decides whether a given call should start a recorder.
 *
 * A call gets one start when it begins (if auto-record is on), a bounded
 * watchdog retry after [WATCHDOG_DELAY_MS] if no recorder was confirmed for it,
 * and a reconstructed session when a call is found in progress without one
 * (e.g. after a process restart).
 *
 * Pure decision object with no Android dependencies.
 */
class RecorderStartGuard {

    sealed interface Decision {
        val callId: Long

        /** Start a recorder for [callId]. [attempt] is 1 for the first try. */
        data class Start(override val callId: Long, val attempt: Int, val reason: String) : Decision

        data class Skip(override val callId: Long, val reason: String) : Decision
    }

    private data class Session(
        val callId: Long,
        /** Number of Start decisions issued for this call (bounds retries). */
        var attempts: Int = 0,
        /** A recorder actually acknowledged starting for this call. */
        var confirmed: Boolean = false,
    )

    private var session: Session? = null
    private var nextId = 1L

    val currentCallId: Long? get() = session?.callId

    /** A call entered an active off-hook phase. */
    fun onCallStarted(autoRecord: Boolean): Decision {
        // Replaces any tracked session even if onCallEnded was not called. Ids only increase, so
        // watchdogs and confirmations for the older call no longer match.
        val s = Session(callId = nextId++)
        session = s
        return if (autoRecord) {
            // Counting this start leaves exactly one watchdog retry under MAX_ATTEMPTS = 2.
            s.attempts = 1
            Decision.Start(s.callId, attempt = 1, reason = "call started")
        } else {
            Decision.Skip(s.callId, "auto-record is off")
        }
    }

    /** A recorder acknowledged starting for [callId]. */
    fun onRecorderConfirmed(callId: Long) {
        val s = session
        // Confirmations for any other callId are ignored.
        if (s != null && s.callId == callId) s.confirmed = true
    }

    /**
     * Bounded backstop fired [WATCHDOG_DELAY_MS] after [callId] started. Issues a
     * retry Start only while the call is still off-hook, no recorder is running or
     * confirmed, auto-record is on and fewer than [MAX_ATTEMPTS] starts were issued.
     */
    fun onWatchdog(callId: Long, stillOffHook: Boolean, recorderActive: Boolean, autoRecord: Boolean): Decision {
        val s = session
        // A mismatched id also covers a newer call having replaced this one.
        if (s == null || s.callId != callId) {
            return Decision.Skip(callId, "call already ended")
        }
        if (!stillOffHook) {
            return Decision.Skip(callId, "call no longer off-hook")
        }
        // A confirmed or running recorder means nothing to do.
        if (s.confirmed || recorderActive) {
            return Decision.Skip(callId, "recorder running")
        }
        return when {
            !autoRecord -> Decision.Skip(callId, "auto-record is off")
            // If auto-record was off at call start, attempts is still 0. A watchdog that now sees
            // it on issues attempt 1.
            s.attempts >= MAX_ATTEMPTS -> Decision.Skip(callId, "already retried; giving up")
            else -> {
                s.attempts += 1
                Decision.Start(callId, attempt = s.attempts, reason = "watchdog: no recorder 2 s after call start")
            }
        }
    }

    /**
     * A call is in progress but no session is tracked (e.g. after a process
     * restart). Returns null when a session is already tracked.
     */
    fun onCallInProgressWithoutSession(recorderActive: Boolean, autoRecord: Boolean): Decision? {
        // Returns null rather than Skip, so a tracked session is never replaced here.
        if (session != null) return null
        val s = Session(callId = nextId++)
        session = s
        return when {
            recorderActive -> {
                // A recorder is already running for this call; confirm it so the
                // watchdog does not start a duplicate.
                s.confirmed = true
                Decision.Skip(s.callId, "recorder already running")
            }
            !autoRecord -> Decision.Skip(s.callId, "auto-record is off")
            else -> {
                // Counted like a call-start start, so at most one watchdog retry follows.
                s.attempts = 1
                Decision.Start(s.callId, attempt = 1, reason = "call in progress without a recorder (process restarted?)")
            }
        }
    }

    /**
     * The call under observation ended. Returns its callId (or null if none was
     * tracked) and resets the guard.
     */
    fun onCallEnded(): Long? {
        val callId = session?.callId
        // nextId is not reset, so ids stay unique for the lifetime of this guard.
        session = null
        return callId
    }

    companion object {
        /** Delay after call start before the watchdog checks for a recorder. */
        const val WATCHDOG_DELAY_MS = 2_000L

        /** One retry, then give up. */
        const val MAX_ATTEMPTS = 2
    }
}
