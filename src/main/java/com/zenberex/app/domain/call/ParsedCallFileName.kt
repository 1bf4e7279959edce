package com.zenberex.app.domain.call

import com.zenberex.app.domain.model.CallDirection
import java.time.LocalDateTime

/** What [CallFileNameParser] read from a file name; null where the name does not say. */
data class ParsedCallFileName(
    val name: String?,
    val number: String?,
    val startedAt: LocalDateTime?,
    val direction: CallDirection,
)
