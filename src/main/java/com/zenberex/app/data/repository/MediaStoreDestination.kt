package com.zenberex.app.data.repository

import android.net.Uri
import android.os.ParcelFileDescriptor

import com.zenberex.app.domain.recorder.RecordingDestination

import java.io.FileDescriptor

/**
 * A MediaStore-backed output. Wraps the [uri] plus the [displayName] and the open descriptor
 * the recorder writes to; closing failures are ignored.
 */
internal class MediaStoreDestination(
    val uri: Uri,
    override val displayName: String,
    private val pfd: ParcelFileDescriptor,
) : RecordingDestination {
    /**
     * The returned descriptor stops being usable once close has run.
     */
    override fun fileDescriptor(): FileDescriptor = pfd.fileDescriptor
    override fun close() {
        // Closing failures are swallowed, so close never throws to its caller.
        runCatching { pfd.close() }
    }
}
