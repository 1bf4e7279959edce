/*
 * Closes a recording destination, then publishes it under its final name by the route that matches
 * its type. It returns the published recording, or the caught failure, which is also logged.
 */
package com.zenberex.app.data.repository

import android.os.Build
import android.util.Log

import com.zenberex.app.domain.model.Recording
import com.zenberex.app.domain.recorder.RecordingDestination

internal suspend fun MediaStoreRecordingsRepository.publishRecording(
    destination: RecordingDestination,
    finalName: String,
): Result<Recording> {
    // Close runs outside runCatching, so an exception from it propagates rather than becoming a
    // failed Result.
    destination.close()
    return runCatching {
        when (destination) {
            is MediaStoreDestination -> {
                // A failed check throws IllegalStateException, which runCatching turns into a
                // failed Result.
                check(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    "MediaStore destination on API < 29"
                }
                publishMediaStore(destination, finalName)
            }
            is FileDestination -> publishFile(destination, finalName)
            else -> error("Unknown destination type")
        }
    }.onFailure { error ->
        Log.e("RecordingsRepository", "Failed to publish recording", error)
    }
}
