package com.zenberex.app.data.backup

import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import javax.inject.Inject
import org.json.JSONArray
import org.json.JSONObject

/**
 * The calls of Drive's REST API (v3) that a backup makes: find or create the backup folder, and
 * upload a file into it (a resumable upload: open a session, then send the bytes in one PUT).
 * Blocking; callers run it on the IO dispatcher. A refused token throws [DriveAuthException], any
 * other HTTP error [DriveRequestException].
 */
class DriveClient(
    /** Where Drive's API is served; tests point it at a local stand-in. */
    private val baseUrl: String,
) {
    /** Drive's own address, unless the system property `zenberex.drive.url` names another (a local stand-in). */
    @Inject constructor() : this(System.getProperty("zenberex.drive.url", BASE_URL))

    /** Id of the folder [name] (of those this app created), created when there is none. */
    fun ensureFolder(token: String, name: String): String {
        val quoted = name.replace("\\", "\\\\").replace("'", "\\'")
        val query = "name = '$quoted' and mimeType = '$FOLDER_MIME' and trashed = false"
        val found = JSONObject(send(token, "GET", "$baseUrl/drive/v3/files?q=${encode(query)}&fields=files(id)"))
            .getJSONArray("files")
        if (found.length() > 0) return found.getJSONObject(0).getString("id")
        val folder = JSONObject().put("name", name).put("mimeType", FOLDER_MIME)
        return JSONObject(send(token, "POST", "$baseUrl/drive/v3/files?fields=id", folder)).getString("id")
    }

    /** Uploads [sizeBytes] bytes from [open] as [name] into the folder [folderId]. */
    fun upload(token: String, folderId: String, name: String, mimeType: String, sizeBytes: Long, open: () -> InputStream) {
        val metadata = JSONObject().put("name", name).put("parents", JSONArray().put(folderId))
        val session = connect(token, "POST", "$baseUrl/upload/drive/v3/files?uploadType=resumable")
        val sessionUrl = try {
            session.setRequestProperty("X-Upload-Content-Type", mimeType)
            session.setRequestProperty("X-Upload-Content-Length", sizeBytes.toString())
            write(session, metadata)
            requireSuccess(session)
            session.getHeaderField("Location") ?: throw DriveRequestException(session.responseCode, "Drive opened no upload session")
        } finally {
            session.disconnect()
        }
        val put = connect(token, "PUT", sessionUrl)
        try {
            put.setRequestProperty("Content-Type", mimeType)
            put.setFixedLengthStreamingMode(sizeBytes)
            put.doOutput = true
            open().use { input -> put.outputStream.use { input.copyTo(it) } }
            requireSuccess(put)
        } finally {
            put.disconnect()
        }
    }

    private fun send(token: String, method: String, url: String, body: JSONObject? = null): String {
        val connection = connect(token, method, url)
        try {
            if (body != null) write(connection, body)
            return requireSuccess(connection).inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }

    private fun connect(token: String, method: String, url: String): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = TIMEOUT_MS
            readTimeout = TIMEOUT_MS
            setRequestProperty("Authorization", "Bearer $token")
        }

    // Not streamed: a small buffered body lets a 401 come back as a response (a streamed one cannot
    // be resent, and the JDK's connection throws instead).
    private fun write(connection: HttpURLConnection, json: JSONObject) {
        val bytes = json.toString().toByteArray()
        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
        connection.doOutput = true
        connection.outputStream.use { it.write(bytes) }
    }

    /** Throws unless [connection] answered with success. */
    private fun requireSuccess(connection: HttpURLConnection): HttpURLConnection {
        val code = connection.responseCode
        if (code in 200..299) return connection
        val reason = runCatching {
            JSONObject(connection.errorStream.bufferedReader().use { it.readText() })
                .getJSONObject("error").getString("message")
        }.getOrNull() ?: connection.responseMessage
        if (code == 401) throw DriveAuthException("Google Drive refused the sign-in: $reason")
        throw DriveRequestException(code, "Google Drive: HTTP $code $reason")
    }

    private fun encode(value: String) = URLEncoder.encode(value, "UTF-8")

    private companion object {
        const val BASE_URL = "https://www.googleapis.com"
        const val FOLDER_MIME = "application/vnd.google-apps.folder"
        const val TIMEOUT_MS = 60_000
    }
}
