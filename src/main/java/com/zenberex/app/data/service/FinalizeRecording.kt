package com.zenberex.app.data.service

import com.zenberex.app.domain.recorder.RecordingDestination

private suspend fun CallRecordingService.finalizeRecording(
    ok: Boolean,
    destination: RecordingDestination,
) {
    // Success publishes the recording; otherwise it is discarded.
    if (ok) repository.publish(destination) else repository.discard(destination)
}
