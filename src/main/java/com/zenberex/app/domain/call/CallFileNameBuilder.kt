/*
 * Builds a recording file name from the call direction, an optional contact name and number, the
 * start time and an extension. Name and number pass through clean first, so the only parentheses
 * left in the label are the ones around the number in the "name (number)" form.
 */
package com.zenberex.app.domain.call

import com.zenberex.app.domain.model.CallDirection
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

object CallFileNameBuilder {
    /**
     * Uses fixed Locale.US digits: eight date digits, an underscore, then six time digits.
     */
    private val STAMP: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss", Locale.US)
    private val ILLEGAL = Regex("""[\\/:*?"<>|\p{Cntrl}]""")
    private const val MAX_LABEL = 80

    /**
     * Builds "<prefix> <label>_<stamp>.<extension>", where the label is the contact name,
     * the number, both as "name (number)", or "Unknown", cut to [MAX_LABEL] characters.
     * Name and number are cleaned before use.
     */
    fun build(
        direction: CallDirection,
        phoneNumber: String?,
        contactName: String?,
        startedAt: LocalDateTime,
        extension: String,
    ): String {
        val prefix = when (direction) {
            CallDirection.Incoming -> "Incoming"
            CallDirection.Outgoing -> "Outgoing"
            CallDirection.Unknown -> "Call"
        }
        // A value that is blank after cleaning counts as absent.
        val number = phoneNumber?.let(::clean)?.takeIf { it.isNotBlank() }
        val name = contactName?.let(::clean)?.takeIf { it.isNotBlank() }
        // Truncation happens after combining, so a long name can cut off the bracketed number.
        val label = when {
            name != null && number != null -> "$name ($number)"
            name != null -> name
            number != null -> number
            else -> "Unknown"
        }.take(MAX_LABEL)
        return "$prefix ${label}_${startedAt.format(STAMP)}.$extension"
    }

    private fun clean(raw: String): String =
        raw.replace(ILLEGAL, " ")
            .replace('(', ' ').replace(')', ' ')
            .replace(Regex("""\s+"""), " ")
            .trim()
}
