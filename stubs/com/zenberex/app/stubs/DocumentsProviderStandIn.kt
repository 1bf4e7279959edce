// Stands in for the documents provider behind a folder the user picks with the system folder picker
// (Storage Access Framework); Robolectric has no documents provider. Test classpath only.
package com.zenberex.app.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.provider.DocumentsProvider
import java.io.File
import java.io.FileNotFoundException
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowContentResolver

/**
 * A [DocumentsProvider] over a plain directory ([root]): a document id is a path relative to the
 * directory's parent, so the picked folder is [TREE_ID] and its files are `TREE_ID/name...`.
 * Lists, creates, opens and deletes files and folders, as DocumentFile and DocumentsContract ask.
 * [register] installs it and returns it; [treeUri] is what the folder picker would return.
 */
class DocumentsProviderStandIn : DocumentsProvider() {
    private lateinit var base: File

    /** The picked folder. */
    val root: File get() = File(base, TREE_ID)

    val treeUri: Uri get() = DocumentsContract.buildTreeDocumentUri(AUTHORITY, TREE_ID)

    override fun onCreate(): Boolean {
        base = File(requireNotNull(context).cacheDir, "documents-stand-in")
        root.mkdirs()
        return true
    }

    override fun queryRoots(projection: Array<String>?): Cursor = MatrixCursor(projection ?: arrayOf(DocumentsContract.Root.COLUMN_ROOT_ID))

    override fun queryDocument(documentId: String, projection: Array<String>?): Cursor =
        rows(projection).apply { add(this, documentId) }

    override fun queryChildDocuments(parentDocumentId: String, projection: Array<String>?, sortOrder: String?): Cursor =
        rows(projection).apply { fileOf(parentDocumentId).list().orEmpty().sorted().forEach { add(this, "$parentDocumentId/$it") } }

    override fun openDocument(documentId: String, mode: String, signal: CancellationSignal?): ParcelFileDescriptor =
        ParcelFileDescriptor.open(fileOf(documentId), ParcelFileDescriptor.parseMode(mode))

    override fun createDocument(parentDocumentId: String, mimeType: String, displayName: String): String {
        val file = File(fileOf(parentDocumentId), displayName)
        val made = if (mimeType == Document.MIME_TYPE_DIR) file.mkdir() else file.createNewFile()
        if (!made) throw IllegalStateException("Could not create $displayName")
        return "$parentDocumentId/$displayName"
    }

    override fun deleteDocument(documentId: String) {
        if (!fileOf(documentId).deleteRecursively()) throw IllegalStateException("Could not delete $documentId")
    }

    override fun isChildDocument(parentDocumentId: String, documentId: String): Boolean = documentId.startsWith("$parentDocumentId/")

    private fun fileOf(documentId: String): File =
        File(base, documentId).takeIf { it.exists() } ?: throw FileNotFoundException(documentId)

    private fun rows(projection: Array<String>?) = MatrixCursor(projection ?: COLUMNS)

    private fun add(cursor: MatrixCursor, documentId: String) {
        val file = fileOf(documentId)
        val values = mapOf(
            Document.COLUMN_DOCUMENT_ID to documentId,
            Document.COLUMN_DISPLAY_NAME to file.name,
            Document.COLUMN_MIME_TYPE to if (file.isDirectory) Document.MIME_TYPE_DIR else "application/octet-stream",
            Document.COLUMN_SIZE to file.length(),
            Document.COLUMN_LAST_MODIFIED to file.lastModified(),
            Document.COLUMN_FLAGS to (
                Document.FLAG_SUPPORTS_DELETE or
                    if (file.isDirectory) Document.FLAG_DIR_SUPPORTS_CREATE else Document.FLAG_SUPPORTS_WRITE
                ),
        )
        cursor.addRow(cursor.columnNames.map { values[it] })
    }

    companion object {
        const val AUTHORITY = "com.zenberex.app.stubs.documents"
        const val TREE_ID = "backup"
        private val COLUMNS = arrayOf(
            Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME, Document.COLUMN_MIME_TYPE,
            Document.COLUMN_SIZE, Document.COLUMN_LAST_MODIFIED, Document.COLUMN_FLAGS,
        )

        /** Installs the stand-in; a DocumentsProvider must be exported, grant URI permissions and be guarded by MANAGE_DOCUMENTS. */
        fun register(): DocumentsProviderStandIn {
            val info = ProviderInfo().apply {
                authority = AUTHORITY
                exported = true
                grantUriPermissions = true
                readPermission = android.Manifest.permission.MANAGE_DOCUMENTS
                writePermission = android.Manifest.permission.MANAGE_DOCUMENTS
            }
            val provider = Robolectric.buildContentProvider(DocumentsProviderStandIn::class.java).create(info).get()
            val front = Front(provider).apply { attachInfo(provider.context, info) }
            ShadowContentResolver.registerProviderInternal(AUTHORITY, front)
            return provider
        }
    }

    /**
     * Robolectric's resolver asks a provider for the pre-O query(selection, ...), which DocumentsProvider
     * refuses (final there): this front turns it into the Bundle form and passes everything else on.
     */
    private class Front(private val documents: DocumentsProviderStandIn) : ContentProvider() {
        override fun onCreate() = true

        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor? =
            documents.query(uri, projection, null as Bundle?, null)

        override fun call(method: String, arg: String?, extras: Bundle?): Bundle? = documents.call(method, arg, extras)

        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? = documents.openFile(uri, mode)

        override fun getType(uri: Uri): String? = documents.getType(uri)

        override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException()

        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int = throw UnsupportedOperationException()

        override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int = throw UnsupportedOperationException()
    }
}
