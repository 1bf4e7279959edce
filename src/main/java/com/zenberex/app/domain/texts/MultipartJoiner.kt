package com.zenberex.app.domain.texts

/**
 * Joins multipart-SMS fragments into single logical texts.
 *
 * Fragments are grouped by sender and concatenated in input order. The joined
 * text keeps the *earliest* fragment's timestamp, and grouping by sender means
 * parts from *different* numbers are never merged.
 *
 * Known approximation: separate messages from the same number are
 * concatenated into one text.
 */
object MultipartJoiner {

    /**
     * One result per distinct sender, in first-appearance order. Parts from one sender stamped 200
     * then 100 join with timestamp 100.
     */
    fun join(parts: List<SmsPart>): List<SmsPart> = parts
        .groupBy { it.sender }
        .map { (sender, group) ->
            SmsPart(
                sender = sender,
                body = group.joinToString(separator = "") { it.body },
                timestampMillis = group.minOf { it.timestampMillis },
            )
        }
}
