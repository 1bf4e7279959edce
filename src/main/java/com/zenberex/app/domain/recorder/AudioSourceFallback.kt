package com.zenberex.app.domain.recorder

import com.zenberex.app.domain.model.AudioSourceOption

/**
 * Fallback policy for choosing the audio source a recording actually starts on. The platform
 * recorder is injected as [tryStart].
 */
object AudioSourceFallback {

    /**
     * Tries each source in [order] (deduplicated; empty order falls back to
     * [AudioSourceOption.DEFAULT_ORDER]) until [tryStart] succeeds. Returns the winning source and
     * the full attempt trail.
     */
    fun start(
        order: List<AudioSourceOption>,
        tryStart: (AudioSourceOption) -> Result<Unit>,
    ): FallbackResult {
        val attempts = mutableListOf<SourceAttempt>()
        // distinct() keeps first occurrences, so an order of A, B, A tries A then B. Only an empty
        // order falls back to the default.
        val candidates = order.distinct().ifEmpty { AudioSourceOption.DEFAULT_ORDER }
        for (source in candidates) {
            val result = tryStart(source)
            // The attempt is recorded before the success check, so a successful source is the last
            // entry, with a null error.
            attempts += SourceAttempt(source, result.exceptionOrNull())
            if (result.isSuccess) return FallbackResult(chosen = source, attempts = attempts)
        }
        // Every candidate failed, so each attempt holds a non-null error.
        return FallbackResult(chosen = null, attempts = attempts)
    }
}
