package com.zenberex.app.domain.setup

/**
 * The ordered setup walkthrough steps. [required] marks the core steps;
 * [blocksRecording] marks those without which recording cannot work.
 */
enum class SetupStep(val required: Boolean, val blocksRecording: Boolean = false) {
    /**
     * Declaration order is the walkthrough order. Only Microphone, Phone and AutoRecord block
     * recording; the last three steps are optional.
     */
    Notifications(required = true),
    Microphone(required = true, blocksRecording = true),
    Phone(required = true, blocksRecording = true),
    Contacts(required = true),
    Accessibility(required = true),
    Battery(required = true),
    UnusedApps(required = true),
    AutoRecord(required = true, blocksRecording = true),
    SamsungAccess(required = false),
    Location(required = false),
    Texts(required = false),
}
