package com.zenberex.app.domain.recorder

import java.io.Closeable
import java.io.FileDescriptor

/**
 * Abstract output sink returned by [com.zenberex.app.domain.repository.RecordingsRepository].
 *
 * Encoded output is written directly via [fileDescriptor].
 */
interface RecordingDestination : Closeable {
    /** Human-readable identifier of the destination. */
    val displayName: String

    /** The raw file descriptor to write encoded output to. */
    fun fileDescriptor(): FileDescriptor
}
