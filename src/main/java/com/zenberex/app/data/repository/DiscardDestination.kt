/*
 * Abandons an in-progress recording destination by closing it, then removing its MediaStore row or
 * temporary file and only logging any exception.
 */
package com.zenberex.app.data.repository

import android.util.Log
import com.zenberex.app.domain.recorder.RecordingDestination

internal fun discardDestination(
  destination: RecordingDestination,
  repository: MediaStoreRecordingsRepository,
) {
  destination.close()
  try {
    when (destination) {
      is MediaStoreDestination -> {
        // Dropped from the repository's active set before its MediaStore row is deleted.
        repository.activeDestinations.remove(destination.uri.toString())
        repository.resolver.delete(destination.uri, null, null)
      }
      is FileDestination -> destination.tempFile.delete()
      else -> Unit
    }
  } catch (e: Exception) {
    Log.w("RecordingsRepository", "Failed to discard recording", e)
  }
}
