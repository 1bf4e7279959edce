package com.zenberex.app.domain.model

/** Who made a recording: this app, or the phone's own (Samsung) call recorder. */
enum class RecordingSource { App, Samsung }
