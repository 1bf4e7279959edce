package com.zenberex.app.domain.model

/** How a recorder start ended; persisted by name. */
enum class StartOutcome(val label: String) {
    MicrophoneFgs("recording (microphone foreground service)"),
    Failed("recorder failed to start"),
    Refused("refused by Android"),
}
