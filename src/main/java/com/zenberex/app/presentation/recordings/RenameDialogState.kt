package com.zenberex.app.presentation.recordings

import com.zenberex.app.domain.model.Recording
import com.zenberex.app.domain.usecase.NameValidation

/** Rename-in-progress dialog state: which recording, current text, inline validation. */
data class RenameDialogState(
    val recording: Recording,
    val text: String,
    val error: NameValidation? = null,
)
