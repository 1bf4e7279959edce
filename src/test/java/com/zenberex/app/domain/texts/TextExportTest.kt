package com.zenberex.app.domain.texts

import com.zenberex.app.domain.location.CallPoint
import com.zenberex.app.domain.location.LocationClass
import com.zenberex.app.domain.location.LocationFix
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class TextExportTest {
    private val plain = IncomingText("1", "+1555", null, "a, \"b\"\nc", 0L)
    private val located = IncomingText(
        "2", "+1666", "Ann", "hi", 60_000L, simSlot = 1,
        location = CallPoint(LocationClass.DURING_CALL, LocationFix(51.5, -0.1, 1_000L, 12f, "gps")),
    )

    @Test fun csvQuotesEveryFieldAndEscapesCommasQuotesNewlines() {
        val lines = TextExport.toCsv(listOf(plain)).split("\n", limit = 2)
        assertTrue(lines[0].startsWith("received_utc,sender,contact,sim_slot,body,"))
        assertEquals(
            "\"1970-01-01T00:00:00Z\",\"+1555\",\"\",\"\",\"a, \"\"b\"\"\nc\",\"\",\"\",\"\",\"\",\"\",\"not recorded\"\n",
            lines[1],
        )
    }

    @Test fun jsonCarriesFieldsNullsAndLocation() {
        val arr = JSONArray(TextExport.toJson(listOf(plain, located)))
        val p = arr.getJSONObject(0)
        assertEquals(plain.body, p.getString("body"))
        assertTrue(p.isNull("contact") && p.isNull("simSlot") && p.isNull("location"))
        val l = arr.getJSONObject(1)
        assertEquals(60_000L, l.getLong("received"))
        assertEquals("Ann", l.getString("contact"))
        assertEquals(1, l.getInt("simSlot"))
        val loc = l.getJSONObject("location")
        assertEquals("DURING_CALL", loc.getString("class"))
        assertEquals("Your location when the text arrived", loc.getString("note"))
        assertEquals(listOf(51.5, -0.1, 12.0), listOf(loc.getDouble("lat"), loc.getDouble("lng"), loc.getDouble("accuracyM")))
        assertEquals(1_000L, loc.getLong("fixTime"))
    }
}
