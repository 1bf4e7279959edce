package com.zenberex.app.domain.usecase

import com.zenberex.app.domain.model.Recording
import com.zenberex.app.domain.model.RecordingSource
import java.util.concurrent.TimeUnit
import javax.inject.Inject

/**
 * Pure retention policy: which recordings are due for automatic deletion.
 *
 * Rules:
 *  - disabled entirely when [days] <= 0
 *  - only recordings this app created
 *  - starred recordings are never deleted
 *  - a recording is expired only when older than the cutoff (boundary itself is kept)
 *
 * No Android/IO dependency — the caller supplies "now" and does the actual deletion.
 */
class SelectExpiredRecordingsUseCase @Inject constructor() {

    operator fun invoke(recordings: List<Recording>, nowMillis: Long, days: Int): List<Recording> {
        if (days <= 0) return emptyList()
        // With days = 30 the cutoff is now minus 2,592,000,000 ms. A call started exactly at the
        // cutoff is kept, because the comparison is strict.
        val cutoffMillis = nowMillis - TimeUnit.DAYS.toMillis(days.toLong())
        return recordings.filter { r ->
            r.source == RecordingSource.App &&
                !r.starred &&
                r.callStartedAtMillis < cutoffMillis
        }
    }
}
