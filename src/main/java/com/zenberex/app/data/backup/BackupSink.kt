package com.zenberex.app.data.backup

import java.io.IOException
import java.io.InputStream

/** Destination of a backup run. */
interface BackupSink {
    /** Size of [name] at the target, or null when it isn't there. */
    fun existingSize(name: String): Long?

    /** Stores [input] under [name]. Throws on failure. */
    @Throws(IOException::class)
    fun write(name: String, mimeType: String, input: InputStream)
}
