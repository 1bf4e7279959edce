package com.zenberex.app.domain.call

/** When, and through whom, a call start or end was detected. */
data class DetectionRecord(val source: DetectionSource, val atMillis: Long)
