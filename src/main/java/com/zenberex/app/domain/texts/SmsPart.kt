package com.zenberex.app.domain.texts

/**
 * One fragment of a (possibly multipart) incoming SMS: the sending number,
 * the text of this fragment, and when it arrived.
 */
data class SmsPart(
    val sender: String,
    val body: String,
    val timestampMillis: Long,
)
