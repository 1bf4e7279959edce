package com.zenberex.app.domain.usecase

import com.zenberex.app.domain.model.Recording
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/** Aggregate statistics over a list of recordings. Pure function of the list + "today". */
data class RecordingStats(
    val today: Int = 0,
    val total: Int = 0,
    val storageBytes: Long = 0L,
    val totalDurationMs: Long = 0L,
) {
    companion object {
        fun from(recordings: List<Recording>, today: LocalDate, zone: ZoneId): RecordingStats =
            RecordingStats(
                today = recordings.count {
                    // A call counts toward today by its start instant in the given zone. For
                    // example, a call started at 23:30 UTC falls on the next day in a UTC+1 zone.
                    Instant.ofEpochMilli(it.callStartedAtMillis).atZone(zone).toLocalDate() == today
                },
                total = recordings.size,
                // Negative values are treated as zero in the sums.
                storageBytes = recordings.sumOf { it.sizeBytes.coerceAtLeast(0) },
                totalDurationMs = recordings.sumOf { it.durationMs.coerceAtLeast(0) },
            )
    }
}
