package com.zenberex.app.domain.usecase

import com.zenberex.app.domain.repository.RecordingsRepository
import javax.inject.Inject

/**
 * Asks the repository to refresh its recordings. This is just the trigger.
 */
class RefreshRecordingsUseCase @Inject constructor(
    private val repository: RecordingsRepository,
) {
    /**
     * Returns whatever the repository's refresh returns, and nothing is caught here, so errors
     * reach the caller.
     */
    suspend operator fun invoke() = repository.refresh()
}
