/*
 * Holds one call-log row and derives when that call ended.
 */
package com.zenberex.app.domain.call

import com.zenberex.app.domain.model.CallDirection

/** A row from the system call log. */
data class CallLogEntry(
    val number: String?,
    val cachedName: String?,
    val direction: CallDirection,
    val dateMillis: Long,
    val durationSeconds: Long,
    val missedOrRejected: Boolean = false,
) {
    /**
     * For example, dateMillis 10000 with durationSeconds 30 gives an endMillis of 40000.
     */
    val endMillis: Long get() = dateMillis + durationSeconds * 1000
}
