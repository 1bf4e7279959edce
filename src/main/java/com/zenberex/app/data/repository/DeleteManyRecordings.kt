/*
 * Deletes each recording by its URI kind, collecting URIs that need user consent, and returns the
 * first failure or null.
 */
package com.zenberex.app.data.repository

import android.content.ContentResolver
import android.net.Uri
import android.os.Build
import android.provider.DocumentsContract
import com.zenberex.app.domain.model.MutationResult
import com.zenberex.app.domain.model.Recording
import java.io.File

internal fun deleteManyRecordings(
  recordings: List<Recording>,
  repository: MediaStoreRecordingsRepository,
  needConsent: MutableList<Uri>,
): MutationResult.Failure? {
  var failure: MutationResult.Failure? = null
  for (recording in recordings) {
    val uri = Uri.parse(recording.uri)
    val result =
      if (uri.scheme == ContentResolver.SCHEME_FILE) {
        val file = File(requireNotNull(uri.path))
        // A missing file counts as deleted; only an existing file that fails to delete is a
        // failure.
        if (file.exists() && !file.delete()) {
          MutationResult.Failure("Could not delete ${recording.name}")
        } else {
          MutationResult.Success
        }
      } else if (DocumentsContract.isDocumentUri(repository.context, uri)) {
        repository.deleteDocument(uri)
      } else {
        try {
          repository.resolver.delete(uri, null, null)
          MutationResult.Success
        } catch (e: SecurityException) {
          // From Android 11 on, the URI is queued for the caller's batch consent and counted as
          // success here.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Collected and confirmed by the user in one batch request
            needConsent += uri
            MutationResult.Success
          } else {
            repository.consentOrFailure(e, uri, deleting = true)
          }
        }
      }
    // Only the first failure is kept, but later recordings are still attempted.
    if (result is MutationResult.Failure && failure == null) failure = result
  }
  return failure
}
