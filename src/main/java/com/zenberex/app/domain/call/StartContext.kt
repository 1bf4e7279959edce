package com.zenberex.app.domain.call

/**
 * Which context started this recording, with a human-readable label.
 */
enum class StartContext(val label: String) {
    /** Reliable-mode recording service is already in the foreground. */
    ReliableService("reliable-mode service already in foreground"),

    /** Accessibility helper is bound. */
    AccessibilityHelper("accessibility helper bound"),

    /** Only a battery-optimisation exemption is in place. */
    BatteryExemption("battery-optimisation exemption only"),

    /** No exemption. */
    Background("no exemption"),
}
