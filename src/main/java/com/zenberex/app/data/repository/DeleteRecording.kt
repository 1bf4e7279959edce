/*
 * Deletes one recording by its URI kind: file URIs are removed on disk, while document URIs and
 * other content URIs are handed to the repository.
 */
package com.zenberex.app.data.repository

import android.content.ContentResolver
import android.net.Uri
import android.provider.DocumentsContract
import com.zenberex.app.domain.model.MutationResult
import com.zenberex.app.domain.model.Recording
import java.io.File

internal fun deleteRecording(
  recording: Recording,
  repository: MediaStoreRecordingsRepository,
): MutationResult {
  val uri = Uri.parse(recording.uri)
  return if (uri.scheme == ContentResolver.SCHEME_FILE) {
    val file = File(requireNotNull(uri.path))
    // A file that no longer exists is treated as already deleted.
    if (file.exists() && !file.delete()) {
      MutationResult.Failure("Could not delete ${recording.name}")
    } else {
      MutationResult.Success
    }
  } else if (DocumentsContract.isDocumentUri(repository.context, uri)) {
    repository.deleteDocument(uri)
  } else {
    repository.deleteMediaStore(uri)
  }
}
