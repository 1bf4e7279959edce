package com.zenberex.app.domain.call

/** Who reported a call-state change; persisted by name. */
enum class DetectionSource(val label: String) {
    Broadcast("PHONE_STATE receiver"),
    AccessibilityHelper("accessibility helper"),
    ReliableService("reliable-mode service"),
}
