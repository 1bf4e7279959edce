package com.zenberex.app.data.diagnostics

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Clock
import java.time.Instant
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class DiagnosticsLogTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val clock = Clock.fixed(Instant.parse("2024-05-01T10:15:30Z"), ZoneOffset.UTC)

    @Test
    fun eventsSurviveNewInstanceAndAreDumped() {
        DiagnosticsLog(context, clock).apply {
            log(DiagnosticCategory.CallState, "ringing")
            logBlocking(DiagnosticCategory.Service, "CRASH on main")
        }
        val again = DiagnosticsLog(context, clock)
        assertEquals(listOf("CRASH on main", "ringing"), again.events.value.map { it.message })
        assertEquals(DiagnosticCategory.Service, again.events.value.first().category)
        assertEquals(
            "2024-05-01 10:15:30.000 [CallState] ringing\n2024-05-01 10:15:30.000 [Service] CRASH on main\n",
            again.dump(),
        )
        again.clear()
        assertTrue(DiagnosticsLog(context, clock).events.value.isEmpty())
    }

    @Test
    fun keepsOnlyTheNewest() {
        val log = DiagnosticsLog(context, clock)
        repeat(DiagnosticsLog.MAX_EVENTS + DiagnosticsLog.COMPACT_SLACK + 5) { log.log(DiagnosticCategory.Recorder, "e$it") }
        val last = "e${DiagnosticsLog.MAX_EVENTS + DiagnosticsLog.COMPACT_SLACK + 4}"
        for (events in listOf(log.events.value, DiagnosticsLog(context, clock).events.value)) {
            assertEquals(DiagnosticsLog.MAX_EVENTS, events.size)
            assertEquals(last, events.first().message)
        }
    }
}
