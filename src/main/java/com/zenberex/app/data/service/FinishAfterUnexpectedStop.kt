package com.zenberex.app.data.service

import com.zenberex.app.domain.model.CallDirection

/** Finishes the call when recording stops unexpectedly. */
internal suspend fun CallRecordingService.finishAfterUnexpectedStop(
    direction: CallDirection,
    number: String?,
) = finishRecording(direction, number, "Recording stopped unexpectedly")
