package com.zenberex.app.domain.usecase

import com.zenberex.app.domain.model.MutationResult

/** Outcome of a rename attempt: validation failure or the repository result. */
sealed interface RenameOutcome {
    /**
     * Carries the non-Valid validation result; the repository is never called.
     */
    data class Invalid(val reason: NameValidation) : RenameOutcome
    data class Done(val result: MutationResult) : RenameOutcome
}
