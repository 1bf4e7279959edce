package com.zenberex.app.domain.usecase

/** Criteria used to narrow the visible recordings. */
data class RecordingFilter(
    val query: String = "",
    val direction: DirectionFilter = DirectionFilter.All,
    val starredOnly: Boolean = false,
    val includeSamsung: Boolean = true,
)
