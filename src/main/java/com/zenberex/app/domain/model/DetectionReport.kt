package com.zenberex.app.domain.model

import com.zenberex.app.domain.call.DetectionSource

/**
 * Diagnostic snapshot of call detection activity.
 */
data class DetectionReport(
    val lastStartSource: DetectionSource? = null,
    val lastStartAtMillis: Long = 0L,
    val lastEndSource: DetectionSource? = null,
    val lastEndAtMillis: Long = 0L,
    val duplicatesSuppressed: Int = 0,
    val sourcesSeen: Set<DetectionSource> = emptySet(),
    /** Most recent recorder-start attempt, or null if none. */
    val lastRecorderStart: RecorderStartReport? = null
)
