package com.zenberex.app.domain.repository

import com.zenberex.app.domain.model.MutationResult
import com.zenberex.app.domain.model.Recording
import com.zenberex.app.domain.model.SamsungScanInfo
import com.zenberex.app.domain.recorder.RecordingDestination
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * Tracked recordings plus the write path for new ones.
 */
interface RecordingsRepository {
    /** Observes the recordings list. */
    fun observeRecordings(): Flow<List<Recording>>

    /** Creates an empty destination that the recorder can stream into. */
    suspend fun createDestination(displayName: String): RecordingDestination

    /** Makes a completed destination visible in the library. */
    suspend fun publish(
        destination: RecordingDestination,
        finalName: String? = null,
    ): Result<Recording>

    /** Removes a destination produced for a failed or cancelled recording attempt. */
    suspend fun discard(destination: RecordingDestination)

    /** Refreshes library metadata. */
    suspend fun refresh()

    /** Latest one-shot list of recordings. */
    suspend fun snapshot(): List<Recording>

    /** Samsung-specific scan diagnostics. */
    val samsungScan: StateFlow<SamsungScanInfo>

    /** Re-runs the Samsung scan on demand. */
    suspend fun rescanSamsung()

    /** Deletes one recording. */
    suspend fun delete(recording: Recording): MutationResult

    /** Renames one recording. */
    suspend fun rename(recording: Recording, newName: String): MutationResult

    /**
     * Deletes several recordings one by one, returning the first non-success result (or
     * [MutationResult.Success] when all deletions succeeded). A failure does not stop the batch.
     */
    suspend fun deleteMany(recordings: List<Recording>): MutationResult {
        // Keeps only the earliest problem. Later failures are still attempted but their results
        // are dropped.
        var firstProblem: MutationResult? = null
        for (r in recordings) {
            // Deletions run one at a time, each awaited before the next starts.
            val result = delete(r)
            // The null check stops later failures from overwriting the first. For example,
            // problems P1 then P2 return P1.
            if (result !is MutationResult.Success && firstProblem == null) firstProblem = result
        }
        // An empty list performs no deletions and returns Success.
        return firstProblem ?: MutationResult.Success
    }
}
