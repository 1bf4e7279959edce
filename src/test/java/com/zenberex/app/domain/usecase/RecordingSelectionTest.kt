package com.zenberex.app.domain.usecase

import com.zenberex.app.domain.model.CallDirection
import com.zenberex.app.domain.model.CallDirection.Incoming
import com.zenberex.app.domain.model.CallDirection.Outgoing
import com.zenberex.app.domain.model.Recording
import com.zenberex.app.domain.model.RecordingSource
import com.zenberex.app.domain.model.RecordingSource.App
import com.zenberex.app.domain.model.RecordingSource.Samsung
import java.time.LocalDate
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Test

/** FilterRecordingsUseCase, RecordingStats and SelectExpiredRecordingsUseCase. */
class RecordingSelectionTest {
    private val zone = ZoneOffset.UTC
    private val day = 86_400_000L
    private val today = LocalDate.of(2024, 3, 10)
    private val t0 = today.atStartOfDay(zone).toInstant().toEpochMilli()

    private fun rec(
        id: Long, at: Long, dir: CallDirection = CallDirection.Unknown, number: String? = null,
        contact: String? = null, source: RecordingSource = App, starred: Boolean = false,
        size: Long = 100, duration: Long = 1_000,
    ) = Recording(id, "u$id", "rec$id.m4a", "rec$id", size, "audio/mp4", duration, at, at, dir, number, contact, source, starred)

    private val all = listOf(
        rec(1, t0 + 3_600_000, Incoming, "+1-555-0142", "Alice", starred = true),
        rec(2, t0 + 7_200_000, Outgoing, "+44 20 7946 0000", "Bob"),
        rec(3, t0 - day, Incoming, "0123", source = Samsung),
    )
    private fun ids(f: RecordingFilter) = FilterRecordingsUseCase()(all, f, zone).flatMap { g -> g.recordings.map { it.id } }

    @Test fun groupsByDayNewestFirst() =
        assertEquals(
            listOf(today to listOf(2L, 1L), today.minusDays(1) to listOf(3L)),
            FilterRecordingsUseCase()(all, RecordingFilter(), zone).map { g -> g.date to g.recordings.map { it.id } },
        )

    @Test fun filtersByDirection() {
        assertEquals(listOf(1L, 3L), ids(RecordingFilter(direction = DirectionFilter.Incoming)))
        assertEquals(listOf(2L), ids(RecordingFilter(direction = DirectionFilter.Outgoing)))
    }

    @Test fun filtersStarredOnly() = assertEquals(listOf(1L), ids(RecordingFilter(starredOnly = true)))

    @Test fun hidesSamsungRecordings() = assertEquals(listOf(2L, 1L), ids(RecordingFilter(includeSamsung = false)))

    @Test fun queryMatchesNameIgnoringCaseAndNumberByDigits() {
        assertEquals(listOf(1L), ids(RecordingFilter(query = " alice ")))
        assertEquals(listOf(1L), ids(RecordingFilter(query = "555 0142")))
    }

    @Test fun statsCountTodayAndSumWithNegativesAsZero() =
        assertEquals(
            RecordingStats(today = 3, total = 4, storageBytes = 300, totalDurationMs = 3_000),
            RecordingStats.from(all + rec(4, t0, size = -5, duration = -1), today, zone),
        )

    @Test fun expirySelectsOnlyOldUnstarredAppRecordings() {
        val cutoff = t0 - day
        val old = rec(5, cutoff - 1)
        val list = listOf(old, rec(6, cutoff), rec(7, cutoff - 1, starred = true), rec(8, cutoff - 1, source = Samsung))
        assertEquals(listOf(old), SelectExpiredRecordingsUseCase()(list, t0, 1))
    }

    @Test fun expiryIsOffAtZeroDays() =
        assertEquals(emptyList<Recording>(), SelectExpiredRecordingsUseCase()(listOf(rec(5, 0)), t0, 0))
}
