package com.zenberex.app.domain.setup

/** Tri-state for the unused-app restrictions item. */
enum class UnusedAppRestrictionsState {
    /** Flag can't be read. */
    NotAvailable,
    /** Read and disabled → the item is satisfied. */
    Disabled,
    /** Read and still active. */
    Enabled,
}
