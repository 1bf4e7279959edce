package com.zenberex.app.domain.texts

import com.zenberex.app.domain.location.CallPoint

/** A saved incoming text as shown in the text timeline. */
data class IncomingText(
    val id: String,
    val sender: String,
    val contactName: String?,
    val body: String,
    val receivedMillis: Long,
    /** Which Dual SIM received it, where determinable. */
    val simSlot: Int? = null,
    /** Optional location captured at save time. */
    val location: CallPoint? = null,
    /** True when imported from the device's pre-existing inbox. */
    val imported: Boolean = false,
) {
    /**
     * A blank contact name falls back to the sender: contactName " " with sender "555" gives
     * "555".
     */
    val title: String get() = contactName?.takeIf { it.isNotBlank() } ?: sender
}
