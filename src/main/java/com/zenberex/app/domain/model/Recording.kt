package com.zenberex.app.domain.model

/** One call recording in the library: the app's own, or one the phone's recorder made. */
data class Recording(
    val id: Long,
    val uri: String,
    /** Display file name, extension included. */
    val name: String,
    /** The name shown in lists: the file name without its extension. */
    val title: String,
    val sizeBytes: Long,
    val mimeType: String,
    val durationMs: Long,
    val callStartedAtMillis: Long,
    val dateAddedMillis: Long,
    val direction: CallDirection = CallDirection.Unknown,
    val phoneNumber: String? = null,
    val contactName: String? = null,
    val source: RecordingSource = RecordingSource.App,
    val starred: Boolean = false,
    val extension: String = name.substringAfterLast('.', ""),
)
