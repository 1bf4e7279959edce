package com.zenberex.app.domain.call

/** Whether new calls can currently be recorded. */
enum class RecordingReadiness {
    /** Auto-record is off by the user's choice. Not a problem. */
    Off,

    /** Permissions the user must grant are missing. */
    MissingPermissions,

    /** Ready to record. */
    Ready,

    /**
     * A recording can start, but the microphone may not be captured in the
     * current start context.
     */
    MicrophoneAtRisk,

    /** A foreground service start would be refused (Android 12+ from the background). */
    StartBlocked,
}
