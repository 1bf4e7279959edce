/*
 * Renames a recording by choosing a route from its stored URI: file URIs, then document URIs, and
 * otherwise MediaStore. Each route returns a MutationResult.
 */
package com.zenberex.app.data.repository

import android.content.ContentResolver
import android.net.Uri
import android.provider.DocumentsContract

import com.zenberex.app.domain.model.MutationResult
import com.zenberex.app.domain.model.Recording

internal suspend fun MediaStoreRecordingsRepository.renameRecording(
        recording: Recording,
        newName: String,
    ): MutationResult {
        val uri = Uri.parse(recording.uri)
        return when {
            // The file scheme is tested before the document check, so file URIs never reach the
            // DocumentsContract path.
            uri.scheme == ContentResolver.SCHEME_FILE -> renameFile(uri, newName)
            // Document URIs are renamed through DocumentsContract.
            DocumentsContract.isDocumentUri(context, uri) -> renameDocument(uri, newName)
            else -> renameMediaStore(uri, newName)
        }
    }
