package com.zenberex.app.domain.audio

/**
 * Which audio engine records calls: [Enhanced] or [Standard].
 *
 * The default is [Enhanced].
 */
enum class RecordingEngine {
    Enhanced,
    Standard,
    ;

    /**
     * Matching is exact and case-sensitive; null or any unknown name yields Enhanced.
     */
    companion object {
        /** Parses a persisted value, defaulting to [Enhanced] for unknown input. */
        fun parse(raw: String?): RecordingEngine =
            entries.firstOrNull { it.name == raw } ?: Enhanced
    }
}
