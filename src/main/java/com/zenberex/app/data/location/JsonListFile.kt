package com.zenberex.app.data.location

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * A list kept as one JSON array in a private file, as the call-location and text-log stores
 * keep theirs: written whole through a temporary file, read back skipping unreadable entries.
 */
internal class JsonListFile<T>(
    private val file: File,
    private val encode: (T) -> JSONObject,
    private val decode: (JSONObject) -> T,
) {
    fun save(items: List<T>) {
        val arr = JSONArray()
        items.forEach { arr.put(encode(it)) }
        val tmp = File(file.parentFile, "${file.name}.tmp")
        tmp.writeText(arr.toString())
        tmp.renameTo(file)
    }

    fun load(): List<T> = runCatching {
        if (!file.exists()) return@runCatching emptyList()
        val arr = JSONArray(file.readText())
        (0 until arr.length()).mapNotNull { runCatching { decode(arr.getJSONObject(it)) }.getOrNull() }
    }.getOrDefault(emptyList())

    fun delete() = file.delete()
}
