package com.zenberex.app.domain.model

/** Which playback effects the current device/engine supports. */
enum class EffectsSupport { Unknown, Full, VolumeOnly, Unavailable }
