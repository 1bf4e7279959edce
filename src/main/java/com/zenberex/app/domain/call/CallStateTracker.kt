package com.zenberex.app.domain.call

import com.zenberex.app.domain.model.CallDirection

/**
 * Turns the Idle / Ringing / OffHook sequence into call events:
 * Idle→Ringing remembers an incoming call, Ringing→OffHook starts it, Idle→OffHook starts an
 * outgoing call, OffHook→Idle ends the call and Ringing→Idle is a missed call. A Ringing
 * report during a call (call waiting) is ignored. The first number that arrives for a call
 * already started is passed on as [CallEvent.NumberResolved].
 */
class CallStateTracker(
    state: PhoneCallState = PhoneCallState.Idle,
    direction: CallDirection = CallDirection.Unknown,
    number: String? = null,
) {
    var state: PhoneCallState = state
        private set
    var direction: CallDirection = direction
        private set
    var number: String? = number
        private set

    fun onStateChanged(newState: PhoneCallState, number: String?): CallEvent? {
        val reported = number?.takeIf { it.isNotBlank() }
        return when (state) {
            PhoneCallState.Idle -> when (newState) {
                PhoneCallState.Idle -> null
                PhoneCallState.Ringing -> { begin(newState, CallDirection.Incoming, reported); null }
                PhoneCallState.OffHook -> {
                    begin(newState, CallDirection.Outgoing, reported)
                    CallEvent.Started(CallDirection.Outgoing, this.number)
                }
            }
            PhoneCallState.Ringing -> when (newState) {
                PhoneCallState.Ringing -> { if (this.number == null) this.number = reported; null }
                PhoneCallState.OffHook -> {
                    if (this.number == null) this.number = reported
                    state = PhoneCallState.OffHook
                    CallEvent.Started(direction, this.number)
                }
                PhoneCallState.Idle -> CallEvent.Missed(this.number ?: reported).also { reset() }
            }
            PhoneCallState.OffHook -> when (newState) {
                PhoneCallState.Idle -> CallEvent.Ended(direction, this.number ?: reported).also { reset() }
                PhoneCallState.Ringing -> null
                PhoneCallState.OffHook -> if (this.number == null && reported != null) {
                    this.number = reported
                    CallEvent.NumberResolved(reported)
                } else null
            }
        }
    }

    private fun begin(newState: PhoneCallState, newDirection: CallDirection, newNumber: String?) {
        state = newState; direction = newDirection; number = newNumber
    }

    private fun reset() = begin(PhoneCallState.Idle, CallDirection.Unknown, null)
}
