package com.zenberex.app.domain.call

import kotlin.math.abs

object CallLogMatcher {

    const val TOLERANCE_MS = 2 * 60 * 1000L

    /**
     * Finds the call-log entry that best matches a recording by its start time.
     * Missed or rejected calls are skipped, and only calls whose time window, widened by
     * [toleranceMs], contains the start are candidates. A known [phoneNumber] restricts
     * the candidates to that number; otherwise [contactName] narrows them when any cached
     * name matches. The candidate nearest to the recording start is returned.
     */
    fun match(
        entries: List<CallLogEntry>,
        recordingStartMillis: Long,
        phoneNumber: String? = null,
        contactName: String? = null,
        toleranceMs: Long = TOLERANCE_MS,
    ): CallLogEntry? {
        val candidates = entries.filter { entry ->
            if (entry.missedOrRejected) return@filter false
            val from = entry.dateMillis - toleranceMs
            val to = entry.endMillis + toleranceMs
            recordingStartMillis in from..to
        }
        val identified = when {
            phoneNumber != null && PhoneNumbers.looksLikeNumber(phoneNumber) ->
                candidates.filter { PhoneNumbers.matches(it.number, phoneNumber) }
            !contactName.isNullOrBlank() ->
                candidates
                    .filter { it.cachedName.equals(contactName.trim(), ignoreCase = true) }
                    .ifEmpty { candidates } // no cached name matches: keep all candidates
            else -> candidates
        }
        // Entries whose call window contains the start are scored in seconds rather than
        // milliseconds; on a tie the earlier entry wins.
        return identified.minByOrNull { entry ->
            when {
                recordingStartMillis < entry.dateMillis -> entry.dateMillis - recordingStartMillis
                recordingStartMillis > entry.endMillis -> recordingStartMillis - entry.endMillis
                else -> abs(recordingStartMillis - entry.dateMillis) / 1000
            }
        }
    }
}
