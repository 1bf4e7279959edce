package com.zenberex.app.presentation.recordings

import com.zenberex.app.domain.audio.AudioAdjustment
import com.zenberex.app.domain.model.Recording

/**
 * State backing the per-recording sound sheet. [adjustment] is the recording's current
 * tuning; [adjusted] says whether it was tuned away from the defaults. [exporting]
 * flags an export in progress.
 */
data class SoundSheetState(
    val recording: Recording,
    val adjustment: AudioAdjustment,
    val adjusted: Boolean,
    val channelCount: Int = 1,
    val exporting: Boolean = false,
)
