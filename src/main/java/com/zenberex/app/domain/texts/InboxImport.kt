package com.zenberex.app.domain.texts

/**
 * Selects which provider-store rows to import: received (inbox) messages
 * only — not sent messages, drafts, or outbox items — and only rows with a
 * usable sender address.
 */
object InboxImport {
    /** Telephony.TextBasedSmsColumns.MESSAGE_TYPE_INBOX. */
    const val TYPE_INBOX = 1

    /**
     * Null or blank addresses are dropped even for inbox rows; empty input yields an empty list.
     */
    fun select(rows: List<ProviderSms>): List<ProviderSms> = rows.filter { row ->
        row.type == TYPE_INBOX && !row.address.isNullOrBlank()
    }
}
