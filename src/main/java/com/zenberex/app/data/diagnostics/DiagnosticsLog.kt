package com.zenberex.app.data.diagnostics

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.time.Clock
import java.time.Instant
import java.time.format.DateTimeFormatter
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

/**
 * A bounded, persistent log of what the app did, shown on the Diagnostics screen and copied into
 * the diagnostics report.
 *
 * Events are kept in memory (newest first, at most [MAX_EVENTS]) and appended to a private
 * JSON-lines file in `filesDir`, so they survive process death; the file is read back on
 * construction. Every write is synchronous and every member is synchronized, so it is safe from
 * the main, binder and worker threads and from the uncaught-exception handler. When the file
 * outgrows the limit by [COMPACT_SLACK] lines it is rewritten with just the kept events.
 */
@Singleton
class DiagnosticsLog @Inject constructor(
    @ApplicationContext context: Context,
    private val clock: Clock,
) {
    private val file = File(context.filesDir, FILE)
    private var linesInFile = 0
    private val _events = MutableStateFlow(load())

    /** Logged events, newest first. */
    val events: StateFlow<List<DiagnosticEvent>> = _events.asStateFlow()

    /** Records [message] under [category], stamped with the injected clock. */
    fun log(category: DiagnosticCategory, message: String) = append(DiagnosticEvent(clock.millis(), category, message))

    /**
     * Like [log], with the guarantee that the event is on disk when this returns; for the
     * uncaught-exception handler, after which the process may end at once.
     */
    fun logBlocking(category: DiagnosticCategory, message: String) = log(category, message)

    @Synchronized
    fun clear() {
        _events.value = emptyList()
        linesInFile = 0
        file.delete()
    }

    /** All events as plain text, oldest first, one per line: time, category, message. */
    fun dump(): String {
        val format = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS").withZone(clock.zone)
        return _events.value.asReversed().joinToString("") {
            "${format.format(Instant.ofEpochMilli(it.atMillis))} [${it.category}] ${it.message.replace('\n', ' ')}\n"
        }
    }

    @Synchronized
    private fun append(event: DiagnosticEvent) {
        _events.value = (listOf(event) + _events.value).take(MAX_EVENTS)
        runCatching {
            if (linesInFile >= MAX_EVENTS + COMPACT_SLACK) {
                val tmp = File(file.parentFile, "$FILE.tmp")
                tmp.writeText(_events.value.asReversed().joinToString("") { encode(it) + "\n" })
                tmp.renameTo(file)
                linesInFile = _events.value.size
            } else {
                file.appendText(encode(event) + "\n")
                linesInFile++
            }
        }
    }

    private fun load(): List<DiagnosticEvent> = runCatching {
        if (!file.exists()) return@runCatching emptyList()
        val lines = file.readLines()
        linesInFile = lines.size
        lines.mapNotNull { line -> runCatching { decode(JSONObject(line)) }.getOrNull() }.asReversed().take(MAX_EVENTS)
    }.getOrDefault(emptyList())

    companion object {
        const val FILE = "diagnostics.jsonl"
        const val MAX_EVENTS = 500
        const val COMPACT_SLACK = 100

        private fun encode(e: DiagnosticEvent): String =
            JSONObject().put("at", e.atMillis).put("cat", e.category.name).put("msg", e.message).toString()

        private fun decode(o: JSONObject) = DiagnosticEvent(
            atMillis = o.getLong("at"),
            category = DiagnosticCategory.valueOf(o.getString("cat")),
            message = o.getString("msg"),
        )
    }
}
