package com.zenberex.app.domain.call

/** What one reported state meant: see [CallDetectionEngine.onPhoneState]. */
data class DetectionResult(
    val event: CallEvent?,
    /** The report moved the call to another state (or started, ended or missed it). */
    val changedState: Boolean,
    /** A second source repeated a state that is already known. */
    val duplicateSuppressed: Boolean,
    /** The source that owns the current state; null when it was restored. */
    val source: DetectionSource?,
)
