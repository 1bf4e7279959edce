package com.zenberex.app.domain.usecase

import com.zenberex.app.domain.model.MutationResult
import com.zenberex.app.domain.model.Recording
import com.zenberex.app.domain.repository.RecordingsRepository

import javax.inject.Inject

/** Delete a single recording, or a batch; a batch of one goes through the single delete. */
class DeleteRecordingUseCase @Inject constructor(
    private val repository: RecordingsRepository,
) {
    suspend operator fun invoke(recording: Recording): MutationResult = repository.delete(recording)

    /**
     * A one-element list goes through the single delete. An empty list still reaches deleteMany.
     */
    suspend fun many(recordings: List<Recording>): MutationResult =
        if (recordings.size == 1) repository.delete(recordings.single())
        else repository.deleteMany(recordings)
}
