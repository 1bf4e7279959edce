/*
 * Lists the guided setup items; SetupGate.itemsToShow filters entries in this declared order, so
 * reordering constants reorders the shown guide.
 */
package com.zenberex.app.domain.setup

/** The guided items. Core first; optional after. */
enum class SetupItem(val optional: Boolean) {
    AudioFiles(optional = false),
    Phone(optional = false),
    Microphone(optional = false),
    Notifications(optional = true),
    Contacts(optional = true),
    Accessibility(optional = true),
    Battery(optional = true),
    UnusedAppRestrictions(optional = true)
}
