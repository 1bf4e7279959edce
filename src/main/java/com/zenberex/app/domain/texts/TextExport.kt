/*
 * Turns a list of IncomingText records into CSV text or a pretty-printed JSON array for export.
 * Both formats walk the list in order and emit one row or object per text, reading the optional
 * location and its fix. In CSV, missing values become empty quoted cells. In JSON, a missing
 * location becomes null and a missing fix leaves out the coordinate keys. The note comes from
 * LocationLabels in both formats, and CSV writes "not recorded" when no location exists.
 */
package com.zenberex.app.domain.texts

import com.zenberex.app.domain.location.CallPoint
import com.zenberex.app.domain.location.LocationClass
import com.zenberex.app.domain.location.LocationFix
import com.zenberex.app.domain.location.LocationLabels

import java.time.Instant

import org.json.JSONArray
import org.json.JSONObject

/**
 * Serialise recorded texts for export as CSV or JSON.
 *
 * Each row carries the location classification and the note from [LocationLabels]. Coordinates
 * are included only when a fix exists.
 */
object TextExport {

    fun toCsv(texts: List<IncomingText>): String = buildString {
        // The header has eleven columns in the same order as the row list below; times are
        // ISO-8601 UTC strings from Instant.toString.
        appendLine("received_utc,sender,contact,sim_slot,body,location_class,lat,lng,fix_time_utc,accuracy_m,location_note")
        for (t in texts) {
            val loc = t.location
            val fix = loc?.fix
            val row = listOf(
                csv(Instant.ofEpochMilli(t.receivedMillis).toString()),
                csv(t.sender),
                csv(t.contactName),
                csv(t.simSlot?.toString()),
                csv(t.body),
                csv(loc?.classification?.name),
                csv(fix?.lat?.toString()),
                csv(fix?.lng?.toString()),
                csv(fix?.timeMillis?.let { Instant.ofEpochMilli(it).toString() }),
                csv(fix?.accuracyM?.toString()),
                csv(loc?.let { LocationLabels.ofText(it).text } ?: "not recorded"),
            ).joinToString(",")
            appendLine(row)
        }
    }

    fun toJson(texts: List<IncomingText>): String {
        val arr = JSONArray()
        for (t in texts) {
            val loc = t.location
            arr.put(
                JSONObject()
                    .put("received", t.receivedMillis)
                    .put("sender", t.sender)
                    .put("contact", t.contactName ?: JSONObject.NULL)
                    .put("simSlot", t.simSlot ?: JSONObject.NULL)
                    .put("body", t.body)
                    .put(
                        "location",
                        loc?.let {
                            // Lat, lng, fixTime and accuracyM are added only when a fix exists,
                            // and accuracyM can still be null inside a fix.
                            JSONObject()
                                .put("class", it.classification.name)
                                .put("note", LocationLabels.ofText(it).text)
                                .also { o ->
                                    it.fix?.let { f ->
                                        o.put("lat", f.lat).put("lng", f.lng)
                                            .put("fixTime", f.timeMillis)
                                            .put("accuracyM", f.accuracyM?.toDouble() ?: JSONObject.NULL)
                                    }
                                }
                        } ?: JSONObject.NULL,
                    ),
            )
        }
        // Indented by two spaces per level, so the output spans many lines.
        return arr.toString(2)
    }

    /**
     * Every cell is quoted and inner quotes are doubled, so commas and newlines in a body stay in
     * one cell: say "hi" becomes "say ""hi""" and null becomes an empty quoted cell.
     */
    private fun csv(value: String?): String {
        val v = value ?: ""
        return "\"" + v.replace("\"", "\"\"") + "\""
    }
}
