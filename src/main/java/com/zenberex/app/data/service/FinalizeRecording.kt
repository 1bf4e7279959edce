/*
 * Ends a recording: publishes the destination through the repository, or discards it, returning
 * the Recording, or null when discarded or publishing fails.
 */
package com.zenberex.app.data.service

import com.zenberex.app.domain.model.Recording
import com.zenberex.app.domain.recorder.RecordingDestination

internal suspend fun CallRecordingService.finalizeRecording(
    ok: Boolean,
    destination: RecordingDestination,
    finalName: String? = null,
): Recording? =
    // Success publishes the recording; otherwise it is discarded.
    if (ok) repository.publish(destination, finalName).getOrNull() else { repository.discard(destination); null }
