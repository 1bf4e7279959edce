package com.zenberex.app.domain.usecase

import com.zenberex.app.domain.model.MutationResult
import com.zenberex.app.domain.model.Recording
import com.zenberex.app.domain.repository.RecordingsRepository
import javax.inject.Inject

/**
 * Validates the new name then asks the repository to rename. The extension comes from the
 * recording, so the format is never silently changed by the user.
 */
class RenameRecordingUseCase @Inject constructor(
    private val repository: RecordingsRepository,
    private val validate: ValidateRecordingNameUseCase,
) {
    suspend operator fun invoke(recording: Recording, newBaseName: String): RenameOutcome {
        val validation = validate(newBaseName, recording.extension)
        // Any non-Valid result ends the attempt here, so the repository only receives a validated
        // file name.
        if (validation !is NameValidation.Valid) return RenameOutcome.Invalid(validation)
        // Renaming to the current name reports success without calling the repository.
        if (validation.fileName == recording.name) return RenameOutcome.Done(MutationResult.Success)
        return RenameOutcome.Done(repository.rename(recording, validation.fileName))
    }
}
