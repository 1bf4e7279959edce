package com.zenberex.app.domain.repository

import com.zenberex.app.domain.call.CallLogEntry

/** Domain-facing access to call-log metadata. */
interface CallLogRepository {

    /** The most recent call in call history, or null. */
    suspend fun latest(): CallLogEntry?

    /** Call-history entries with a timestamp between [fromMillis] and [toMillis]. */
    suspend fun entriesBetween(fromMillis: Long, toMillis: Long): List<CallLogEntry>

    /** Resolves a contact display name for [phoneNumber], or null when none is found. */
    suspend fun contactName(phoneNumber: String?): String?
}
