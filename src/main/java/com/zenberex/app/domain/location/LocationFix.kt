package com.zenberex.app.domain.location

/**
 * A point where the phone was at a given moment.
 *
 * Pure data; no Android types.
 */
data class LocationFix(
    val lat: Double,
    val lng: Double,
    val timeMillis: Long,
    /** Horizontal accuracy in metres, if known. */
    val accuracyM: Float?,
    val provider: String?,
    val lastKnown: Boolean = false,
)
