package com.zenberex.app.domain.call

class CallDetectionEngine(
    private val now: () -> Long,
    restored: TrackerSnapshot? = null,
    private val staleAfterMs: Long = STALE_AFTER_MS,
) {
    private val tracker: CallStateTracker

    private var stateSource: DetectionSource? = null
    private var updatedAt: Long = 0L

    var duplicates: Int = 0
        private set
    var lastStart: DetectionRecord? = null
        private set
    var lastEnd: DetectionRecord? = null
        private set

    init {
        val usable = restored?.takeIf {
            // An Idle snapshot is always resumed. A non-idle one is dropped once it is more than
            // staleAfterMs old, by default 6 × 60 × 60 × 1000 = 21,600,000 ms.
            !(it.state != PhoneCallState.Idle && now() - it.updatedAtMillis > staleAfterMs)
        }
        tracker = if (usable != null) {
            CallStateTracker(usable.state, usable.direction, usable.number)
        } else {
            CallStateTracker()
        }
        // This keeps the restored time even when a stale snapshot was dropped.
        updatedAt = restored?.updatedAtMillis ?: 0L
    }

    val state: PhoneCallState get() = tracker.state

    /**
     * Feed one broadcast. [source] names who reported it; [number] is null
     * when the broadcast carried no number.
     */
    fun onPhoneState(source: DetectionSource, newState: PhoneCallState, number: String?): DetectionResult {
        val before = tracker.state
        val numberBefore = tracker.number
        val event: CallEvent? = tracker.onStateChanged(newState, number)
        val after = tracker.state

        // An event counts as a change even when the state is the same before and after, for
        // example Missed.
        val changed = before != after || event is CallEvent.Started || event is CallEvent.Ended || event is CallEvent.Missed
        val resolvedNumber = event is CallEvent.NumberResolved || (numberBefore == null && tracker.number != null)

        // Whoever reported a transition owns the state. A second listener hearing
        // the same event does not take it over; it is counted as a duplicate.
        if (changed) {
            stateSource = source
            updatedAt = now()
        } else if (resolvedNumber) {
            // Not a state transition, but the call now has a number; refresh
            // the staleness clock.
            updatedAt = now()
        }

        // Only a repeat of the current non-idle state counts. effective() maps a Ringing report
        // during OffHook to OffHook, so it also counts.
        val duplicate = !changed && !resolvedNumber && newState != PhoneCallState.Idle &&
            before == effective(newState, before)

        if (duplicate) duplicates++

        if (event is CallEvent.Started) lastStart = DetectionRecord(source, now())
        else if (event is CallEvent.Ended) lastEnd = DetectionRecord(source, now())

        // source is the listener that owns the last transition, not necessarily the one calling
        // now.
        return DetectionResult(
            event = event,
            changedState = changed,
            duplicateSuppressed = duplicate,
            source = stateSource,
        )
    }

    /** The state a phone that just reported [reported] is actually in. */
    private fun effective(reported: PhoneCallState, current: PhoneCallState): PhoneCallState = when {
        current == PhoneCallState.OffHook && reported == PhoneCallState.Ringing -> PhoneCallState.OffHook
        else -> reported
    }

    fun snapshot(): TrackerSnapshot = TrackerSnapshot(
        state = tracker.state,
        direction = tracker.direction,
        number = tracker.number,
        updatedAtMillis = updatedAt,
    )

    companion object {
        /** A restored non-idle call older than this since its last update
         *  is discarded instead of being resumed. */
        const val STALE_AFTER_MS = 6L * 60L * 60L * 1000L
    }
}
