package com.zenberex.app.data.backup

import android.content.Context
import androidx.documentfile.provider.DocumentFile
import java.io.IOException
import java.io.InputStream

/**
 * Writes backups into a folder the user chose in the system folder picker.
 * No storage permission is involved: the SAF tree grant is the access.
 */
class DocumentFolderSink(
    private val context: Context,
    private val dir: DocumentFile,
) : BackupSink {

    override fun existingSize(name: String): Long? = dir.findFile(name)?.length()

    override fun write(name: String, mimeType: String, input: InputStream) {
        // Replace any earlier file of the same name.
        dir.findFile(name)?.delete()
        val target = dir.createFile(mimeType, name)
            ?: throw IOException("Could not create $name in the backup folder")
        val stream = context.contentResolver.openOutputStream(target.uri)
            ?: throw IOException("Cannot write $name")
        try {
            stream.use { out -> input.copyTo(out) }
        } catch (e: IOException) {
            // The older copy is already gone, so a failed copy leaves no file of this name.
            // existingSize then returns null, not a truncated length.
            target.delete()
            throw e
        }
    }
}
