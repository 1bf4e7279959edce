package com.zenberex.app.domain.model

/** Container and codec of new recordings. */
enum class RecordingFormat { AacM4a }
