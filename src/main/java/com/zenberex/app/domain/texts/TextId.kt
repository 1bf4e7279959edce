package com.zenberex.app.domain.texts

/**
 * Stable per-text id: normalized sender (last 10 digits/'+') + timestamp
 * rounded down to the second + body hash.
 */
fun textId(sender: String, receivedMillis: Long, body: String): String {
    val key = sender.filter { it.isDigit() || it == '+' }.takeLast(10)
    val second = receivedMillis / 1000
    return "$key|$second|${body.hashCode()}"
}
