package com.zenberex.app.data.repository

import android.os.ParcelFileDescriptor

import com.zenberex.app.domain.recorder.RecordingDestination

import java.io.File
import java.io.FileDescriptor

/**
 * A file-backed recording output.
 *
 * [tempFile] and [finalFile] are the file paths; the display name comes from [finalFile].
 * [pfd] is the open descriptor the recorder writes to; closing failures are ignored.
 */
internal class FileDestination(
    val tempFile: File,
    val finalFile: File,
    private val pfd: ParcelFileDescriptor,
) : RecordingDestination {
    /**
     * Read on each access from finalFile, never from tempFile.
     */
    override val displayName: String get() = finalFile.name
    override fun fileDescriptor(): FileDescriptor = pfd.fileDescriptor
    override fun close() {
        // Any exception from closing is swallowed, so close never throws and is usable in cleanup
        // paths.
        runCatching { pfd.close() }
    }
}
