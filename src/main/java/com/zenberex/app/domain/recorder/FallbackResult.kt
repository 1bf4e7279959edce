package com.zenberex.app.domain.recorder

import com.zenberex.app.domain.model.AudioSourceOption

/** Outcome of walking the fallback order until one source starts. */
data class FallbackResult(
    val chosen: AudioSourceOption?,
    val attempts: List<SourceAttempt>,
) {
    /**
     * Derived from chosen rather than stored, so the two never disagree.
     */
    val succeeded: Boolean get() = chosen != null
}
