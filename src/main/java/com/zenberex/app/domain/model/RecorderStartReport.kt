package com.zenberex.app.domain.model

import com.zenberex.app.domain.call.StartContext

/**
 * Last recorder-start attempt, surfaced for diagnostics.
 */
data class RecorderStartReport(
    val atMillis: Long,
    val context: StartContext,
    val outcome: StartOutcome,
    /** Optional detail about the attempt. */
    val detail: String? = null
)
