package com.zenberex.app.domain.call

/**
 * What the persistent foreground-service notification should show right now.
 */
enum class ServiceNotification {
    /** No notification. */
    None,

    /** A call is actively being captured. */
    Recording,

    /** Monitoring without an active recording. */
    QuietMonitoring,
}
