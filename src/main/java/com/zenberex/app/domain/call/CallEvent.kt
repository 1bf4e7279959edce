package com.zenberex.app.domain.call

import com.zenberex.app.domain.model.CallDirection

/** What a phone-state broadcast meant, resolved through the tracker. */
sealed interface CallEvent {
    /**
     * Started and Ended may carry a null number. NumberResolved later supplies one that is never
     * null.
     */
    data class Started(val direction: CallDirection, val phoneNumber: String?) : CallEvent
    data class Ended(val direction: CallDirection, val phoneNumber: String?) : CallEvent
    /**
     * Missed has no direction.
     */
    data class Missed(val phoneNumber: String?) : CallEvent

    /** The broadcast carried a number for a call that started without one. */
    data class NumberResolved(val phoneNumber: String) : CallEvent
}
