/*
 * Exposes the repository's recordings stream to callers as a Flow.
 */
package com.zenberex.app.domain.usecase

import com.zenberex.app.domain.model.Recording
import com.zenberex.app.domain.repository.RecordingsRepository

import javax.inject.Inject

import kotlinx.coroutines.flow.Flow

/** Observes the canonical recordings list. */
class ObserveRecordingsUseCase @Inject constructor(
    private val repository: RecordingsRepository,
) {
    /**
     * Returns the repository's Flow as is, with no filtering or mapping.
     */
    operator fun invoke(): Flow<List<Recording>> = repository.observeRecordings()
}
