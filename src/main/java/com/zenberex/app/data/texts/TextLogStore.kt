/*
 * Keeps incoming texts in memory as a StateFlow that is loaded once from a JSON file in the app's
 * files directory, and rewrites that whole file after each change. The mutating methods are
 * synchronized, so each read-modify-write of the flow value and its save happen as one step. Calls
 * to get and collectors of all read the current snapshot without taking the lock. The companion
 * maps each field to a short JSON key and writes absent values as JSON null.
 */
package com.zenberex.app.data.texts

import android.content.Context
import com.zenberex.app.data.location.CallLocationStore
import com.zenberex.app.data.location.JsonListFile
import com.zenberex.app.domain.location.CallPoint
import com.zenberex.app.domain.texts.IncomingText
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

/**
 * Persists incoming text messages and exposes them as an observable list.
 * Backed by a small private JSON file; new entries are deduped on id.
 */
@Singleton
class TextLogStore @Inject constructor(
    @ApplicationContext context: Context,
) {
    private val file = JsonListFile(File(context.filesDir, FILE), ::encode, ::decode)
    /**
     * The file is read only here, so changes made to it by anything other than this store are not
     * picked up later.
     */
    private val _all = MutableStateFlow(file.load())

    val all: StateFlow<List<IncomingText>> = _all.asStateFlow()

    fun get(id: String): IncomingText? = _all.value.find { it.id == id }

    @Synchronized
    fun addAll(texts: List<IncomingText>): Int {
        val existing = _all.value.map { it.id }.toHashSet()
        // For stored ids {a, b} and input [b, c, c], fresh is [c] and the method returns 1;
        // distinctBy keeps the first c.
        val fresh = texts.filter { it.id !in existing }.distinctBy { it.id }
        if (fresh.isEmpty()) return 0
        // The whole list is re-sorted, so it stays newest-first by receivedMillis.
        _all.value = (_all.value + fresh).sortedByDescending { it.receivedMillis }
        save()
        return fresh.size
    }

    @Synchronized
    fun setLocation(id: String, point: CallPoint) {
        // An unknown id leaves the list unchanged, but the file is still rewritten.
        _all.value = _all.value.map { if (it.id == id) it.copy(location = point) else it }
        save()
    }

    @Synchronized
    fun delete(ids: Collection<String>) {
        val drop = ids.toSet()
        _all.value = _all.value.filterNot { it.id in drop }
        save()
    }

    @Synchronized
    fun deleteAll() {
        _all.value = emptyList()
        // The file is removed instead of being written as an empty list.
        file.delete()
    }

    private fun save() = file.save(_all.value)

    companion object {
        const val FILE = "incoming_texts.json"

        fun encode(t: IncomingText): JSONObject = JSONObject()
            .put("id", t.id).put("sender", t.sender)
            .put("contact", t.contactName ?: JSONObject.NULL)
            .put("body", t.body).put("at", t.receivedMillis)
            .put("sim", t.simSlot ?: JSONObject.NULL)
            .put("imported", t.imported)
            .put("loc", t.location?.let { CallLocationStore.point(it) } ?: JSONObject.NULL)

        // Only "imported" has a default, which is false when the key is missing; every other key
        // must be present, or the get call throws a JSONException.
        fun decode(o: JSONObject): IncomingText = IncomingText(
            id = o.getString("id"),
            sender = o.getString("sender"),
            contactName = if (o.isNull("contact")) null else o.getString("contact"),
            body = o.getString("body"),
            receivedMillis = o.getLong("at"),
            simSlot = if (o.isNull("sim")) null else o.getInt("sim"),
            imported = o.optBoolean("imported"),
            location = if (o.isNull("loc")) null else CallLocationStore.point(o.getJSONObject("loc")),
        )
    }
}
