package com.zenberex.app.domain.call

/** Normalization and matching helpers for phone numbers from different sources. */
object PhoneNumbers {

    /**
     * Normalize a number to a form suitable for storage and loose matching:
     * a leading '+' (if present) is kept, everything but digits is stripped.
     */
    fun normalize(raw: String): String {
        val trimmed = raw.trim()
        val digits = trimmed.filter { it.isDigit() }
        // The '+' is kept only when digits follow, so "+" or " + " normalizes to "" rather than
        // "+".
        val prefix = if (trimmed.startsWith("+") && digits.isNotEmpty()) "+" else ""
        return prefix + digits
    }

    /**
     * Loose match by normalized digits only:
     *  - if both numbers have at least 7 digits, compare their trailing 9 digits
     *    (tolerates country-code vs local-format differences),
     *  - otherwise require an exact normalized match.
     */
    fun matches(a: String?, b: String?): Boolean {
        if (a.isNullOrBlank() || b.isNullOrBlank()) return false
        val da = a.filter { it.isDigit() }
        val db = b.filter { it.isDigit() }
        if (da.isEmpty() || db.isEmpty()) return false
        // takeLast returns the whole string when it is shorter than 9. A 7- or 8-digit number
        // therefore matches only the identical digits, never a longer number ending in them.
        return if (da.length >= MIN_DIGITS_FOR_SUFFIX_MATCH && db.length >= MIN_DIGITS_FOR_SUFFIX_MATCH) {
            da.takeLast(MATCH_SUFFIX_DIGITS) == db.takeLast(MATCH_SUFFIX_DIGITS)
        } else {
            da == db
        }
    }

    /** True if [raw] looks like a phone number (digits and typical symbols, at least 3 digits) rather than a contact name. */
    fun looksLikeNumber(raw: String): Boolean {
        val s = raw.trim()
        if (s.isEmpty()) return false
        for (c in s) {
            if (c.isDigit()) continue
            if (c in "+-() .#*") continue
            return false
        }
        // Symbol-only input such as "+-()" passes the loop but fails here.
        return s.count(Char::isDigit) >= 3
    }

    private const val MIN_DIGITS_FOR_SUFFIX_MATCH = 7

    /** Trailing-digit window used for loose matching. */
    private const val MATCH_SUFFIX_DIGITS = 9
}
