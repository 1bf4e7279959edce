package com.zenberex.app.domain.recorder

import com.zenberex.app.domain.model.AudioSourceOption

/** One probe of a candidate source: success, or the error that rejected it. */
data class SourceAttempt(
    val source: AudioSourceOption,
    val error: Throwable?,
)
