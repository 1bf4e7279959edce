/*
 * Narrows recordings by source, starred flag, direction and text query, then buckets the matches
 * by local calendar date in the given zone. Sorting happens before grouping, so each bucket's
 * items are newest-first, and the buckets are then sorted by date. Text matching checks contact
 * name, phone number and name, with a digit-only fallback for phone-like queries.
 */
package com.zenberex.app.domain.usecase

import com.zenberex.app.domain.model.CallDirection
import com.zenberex.app.domain.model.Recording
import com.zenberex.app.domain.model.RecordingSource

import java.time.Instant
import java.time.ZoneId

import javax.inject.Inject

/** Pure, synchronous filtering and grouping over an in-memory list. */
class FilterRecordingsUseCase @Inject constructor() {

    /** Filters and groups [recordings] by local date, newest groups and newest items first. */
    operator fun invoke(
        recordings: List<Recording>,
        filter: RecordingFilter,
        zone: ZoneId,
    ): List<RecordingGroup> {
        val query = filter.query.trim()
        // Digits are extracted once here and reused by matches for every recording.
        val queryDigits = query.filter { it.isDigit() }
        return recordings.asSequence()
            .filter { filter.includeSamsung || it.source != RecordingSource.Samsung }
            .filter { !filter.starredOnly || it.starred }
            .filter {
                when (filter.direction) {
                    DirectionFilter.All -> true
                    DirectionFilter.Incoming -> it.direction == CallDirection.Incoming
                    DirectionFilter.Outgoing -> it.direction == CallDirection.Outgoing
                }
            }
            .filter { query.isEmpty() || it.matches(query, queryDigits) }
            .sortedByDescending { it.callStartedAtMillis }
            .groupBy { recording ->
                Instant.ofEpochMilli(recording.callStartedAtMillis).atZone(zone).toLocalDate()
            }
            .map { (date, items) -> RecordingGroup(date, items) }
            // groupBy preserves insertion order of the already-sorted sequence: groups are newest-first.
            .sortedByDescending { it.date }
    }

    /**
     * Ignoring case, a plain substring hit on any non-null field wins first; the digit comparison
     * only runs after that fails.
     */
    private fun Recording.matches(query: String, queryDigits: String): Boolean {
        val haystacks = listOfNotNull(contactName, phoneNumber, name)
        if (haystacks.any { it.contains(query, ignoreCase = true) }) return true
        // Number matching is digit-based so "555 0142" still finds "+1-555-0142".
        val numberLike = query.all { it.isDigit() || it in " +-()" }
        // A query with fewer than three digits, or with letters, skips the number fallback.
        if (numberLike && queryDigits.length >= 3) {
            // A recording without a phone number cannot match by digits.
            val phoneDigits = phoneNumber?.filter { it.isDigit() } ?: return false
            // Leading zeros are also dropped from the query, so "0555" still matches the digits
            // "15550142" through "555"; an all-zero query falls back to itself.
            return phoneDigits.contains(queryDigits) || phoneDigits.contains(queryDigits.trimStart('0').ifEmpty { queryDigits })
        }
        return false
    }
}
