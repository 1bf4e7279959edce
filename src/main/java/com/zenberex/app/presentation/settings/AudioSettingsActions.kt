/*
 * Bundles callbacks for audio settings into one value; each defaults to a no-op lambda, so callers
 * supply only the handlers they need.
 */
package com.zenberex.app.presentation.settings

import com.zenberex.app.domain.audio.RecordingEngine

data class AudioSettingsActions(
    val onDefaultBoost: (Float) -> Unit = {},
    val onDefaultVolume: (Float) -> Unit = {},
    val onEngine: (RecordingEngine) -> Unit = {},
    val onMicGain: (Float) -> Unit = {},
    val onAutoLevel: (Boolean) -> Unit = {},
    val onAgc: (Boolean) -> Unit = {},
    val onNs: (Boolean) -> Unit = {},
)
