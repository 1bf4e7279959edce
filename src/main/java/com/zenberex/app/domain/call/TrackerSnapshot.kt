package com.zenberex.app.domain.call

import com.zenberex.app.domain.model.CallDirection

/**
 * Snapshot of the call tracker state.
 */
data class TrackerSnapshot(
    val state: PhoneCallState,
    val direction: CallDirection,
    val number: String?,
    val updatedAtMillis: Long,
)
