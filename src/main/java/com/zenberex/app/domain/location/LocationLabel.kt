package com.zenberex.app.domain.location

/**
 * One line of location copy together with the tone it is shown in.
 */
data class LocationLabel(
    val text: String,
    val tone: LocationTone,
)
