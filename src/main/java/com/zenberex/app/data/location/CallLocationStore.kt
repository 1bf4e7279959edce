package com.zenberex.app.data.location

import android.content.Context
import com.zenberex.app.domain.location.CallLocation
import com.zenberex.app.domain.location.CallPoint
import com.zenberex.app.domain.location.LocationClass
import com.zenberex.app.domain.location.LocationFix
import com.zenberex.app.domain.location.UnavailableReason
import com.zenberex.app.domain.model.CallDirection
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

/**
 * Persists where the phone was around each recorded call and exposes them as an observable list,
 * newest call first. Backed by a small private JSON file; one entry per recording URI (a new
 * entry for the same recording replaces the old one).
 *
 * The companion's [point] codec is shared with the text log ([com.zenberex.app.data.texts.TextLogStore]).
 */
@Singleton
class CallLocationStore @Inject constructor(
    @ApplicationContext context: Context,
) {
    private val file = JsonListFile(File(context.filesDir, FILE), ::encode, ::decode)
    private val _all = MutableStateFlow(file.load())

    val all: StateFlow<List<CallLocation>> = _all.asStateFlow()

    @Synchronized
    fun add(location: CallLocation) {
        _all.value = (_all.value.filterNot { it.recordingUri == location.recordingUri } + location)
            .sortedByDescending { it.callStartMillis }
        save()
    }

    /** Forgets every stored call location. */
    @Synchronized
    fun clear() {
        _all.value = emptyList()
        file.delete()
    }

    private fun save() = file.save(_all.value)

    companion object {
        const val FILE = "call_locations.json"

        fun encode(l: CallLocation): JSONObject = JSONObject()
            .put("recordingUri", l.recordingUri)
            .put("start", l.callStartMillis).put("end", l.callEndMillis)
            .put("direction", l.direction.name)
            .put("number", l.number ?: JSONObject.NULL)
            .put("contact", l.contactName ?: JSONObject.NULL)
            .put("startPoint", point(l.start)).put("endPoint", point(l.end))

        fun decode(o: JSONObject): CallLocation = CallLocation(
            recordingUri = o.getString("recordingUri"),
            callStartMillis = o.getLong("start"),
            callEndMillis = o.getLong("end"),
            direction = CallDirection.valueOf(o.getString("direction")),
            number = o.stringOrNull("number"),
            contactName = o.stringOrNull("contact"),
            start = point(o.getJSONObject("startPoint")),
            end = point(o.getJSONObject("endPoint")),
        )

        fun point(p: CallPoint): JSONObject = JSONObject()
            .put("classification", p.classification.name)
            .put("fix", p.fix?.let { fix(it) } ?: JSONObject.NULL)
            .put("offsetMs", p.offsetMs ?: JSONObject.NULL)
            .put("reason", p.reason?.name ?: JSONObject.NULL)

        fun point(o: JSONObject): CallPoint = CallPoint(
            classification = LocationClass.valueOf(o.getString("classification")),
            fix = if (o.isNull("fix")) null else fix(o.getJSONObject("fix")),
            offsetMs = if (o.isNull("offsetMs")) null else o.getLong("offsetMs"),
            reason = o.stringOrNull("reason")?.let { UnavailableReason.valueOf(it) },
        )

        private fun fix(f: LocationFix): JSONObject = JSONObject()
            .put("lat", f.lat).put("lng", f.lng).put("timeMillis", f.timeMillis)
            .put("accuracyM", f.accuracyM?.toDouble() ?: JSONObject.NULL)
            .put("provider", f.provider ?: JSONObject.NULL)
            .put("lastKnown", f.lastKnown)

        private fun fix(o: JSONObject): LocationFix = LocationFix(
            lat = o.getDouble("lat"),
            lng = o.getDouble("lng"),
            timeMillis = o.getLong("timeMillis"),
            accuracyM = if (o.isNull("accuracyM")) null else o.getDouble("accuracyM").toFloat(),
            provider = o.stringOrNull("provider"),
            lastKnown = o.optBoolean("lastKnown"),
        )

        private fun JSONObject.stringOrNull(key: String): String? = if (isNull(key)) null else getString(key)
    }
}
