package com.zenberex.app.domain.call

import com.zenberex.app.domain.model.CallDirection
import java.time.DateTimeException
import java.time.LocalDateTime

/**
 * Pure parser for call-recorder file names: an optional known extension, an optional
 * duplicate suffix, an optional trailing date and time, a direction prefix and a label
 * holding a contact name and/or a number.
 *
 * Prefix matching is case-insensitive.
 */
object CallFileNameParser {

    internal val KNOWN_EXTENSIONS = setOf("m4a", "mp3", "amr", "aac", "3gp", "ogg", "wav", "opus", "flac")

    private val DATED = Regex("""^(.*?)[ _-]+(\d{8}|\d{6})[ _-]?(\d{6}|\d{4})$""")

    private val DUPLICATE_SUFFIX = Regex("""\s*\(\d{1,3}\)$""")

    private val NAME_WITH_NUMBER_IN_PARENS = Regex("""^(.*?)\s*\(([^()]+)\)$""")
    private val NAME_THEN_NUMBER = Regex("""^(.*?)[ _-]+(\+?[\d][\d ()-]*\d)$""")

    // Checked case-insensitively (see note above). Order matters: the most specific prefix
    // first — checking "Call" before "Call recording" would leave a stray "recording " label.
    private val PREFIXES: List<Pair<String, CallDirection>> = listOf(
        "Call recording" to CallDirection.Unknown,
        "Incoming" to CallDirection.Incoming,
        "Outgoing" to CallDirection.Outgoing,
        "Call" to CallDirection.Unknown,
    )

    fun parse(fileName: String): ParsedCallFileName {
        var base = fileName.trim()
        val ext = base.substringAfterLast('.', missingDelimiterValue = "")
        if (ext.lowercase() in KNOWN_EXTENSIONS) base = base.substringBeforeLast('.')
        base = DUPLICATE_SUFFIX.replace(base, "").trim()

        var rest = base
        var startedAt: LocalDateTime? = null
        DATED.find(rest)?.let { match ->
            parseDateTime(match.groupValues[2], match.groupValues[3])?.let {
                startedAt = it
                rest = match.groupValues[1]
            }
        }

        var direction = CallDirection.Unknown
        for ((prefix, dir) in PREFIXES) {
            val stripped = stripPrefix(rest, prefix) ?: continue
            rest = stripped
            direction = dir
            break
        }
        rest = rest.trim(' ', '-', '_')

        val (name, number) = splitLabel(rest)
        return ParsedCallFileName(name, number, startedAt, direction)
    }

    /** Case-insensitive prefix strip; the prefix must be followed by ' ', '-', '_' or nothing. */
    private fun stripPrefix(label: String, prefix: String): String? {
        if (!label.startsWith(prefix, ignoreCase = true)) return null
        val rest = label.substring(prefix.length)
        if (rest.isEmpty()) return ""
        // Label parts such as "Callbacks" or "Incomings" must not strip.
        return when (rest.first()) {
            ' ', '-', '_' -> rest.trimStart(' ', '-', '_')
            else -> null
        }
    }

    private fun splitLabel(label: String): Pair<String?, String?> {
        if (label.isBlank()) return null to null
        if (PhoneNumbers.looksLikeNumber(label)) return null to label.trim()

        NAME_WITH_NUMBER_IN_PARENS.find(label)?.let { match ->
            val number = match.groupValues[2].trim()
            if (PhoneNumbers.looksLikeNumber(number)) {
                return match.groupValues[1].trim() to number
            }
        }
        NAME_THEN_NUMBER.find(label)?.let { match ->
            val name = match.groupValues[1].trim(' ', '-', '_')
            if (name.any { it.isLetter() }) return name to match.groupValues[2].trim()
        }
        return label.trim() to null
    }

    private fun parseDateTime(date: String, time: String): LocalDateTime? =
        try {
            LocalDateTime.of(
                if (date.length == 8) date.substring(0, 4).toInt() else 2000 + date.substring(0, 2).toInt(),
                date.takeLast(4).substring(0, 2).toInt(), // month
                date.takeLast(4).substring(2, 4).toInt(), // day
                time.substring(0, 2).toInt(),
                time.substring(2, 4).toInt(),
                if (time.length == 6) time.substring(4, 6).toInt() else 0,
            )
        } catch (_: DateTimeException) {
            null
        } catch (_: NumberFormatException) {
            null
        }
}
