package com.zenberex.app.domain.setup

/**
 * A point-in-time reading of the environment checks. The single-box items
 * live in a membership set; the one tri-state item (unused-app
 * restrictions) also carries its own value.
 */
data class SetupSnapshot(
    val satisfied: Set<SetupItem>,
    val unusedAppRestrictions: UnusedAppRestrictionsState = UnusedAppRestrictionsState.NotAvailable,
) {
    /**
     * Recomputed on each read from SetupItem.entries, so a newly added item counts as missing
     * until a snapshot includes it.
     */
    val missing: Set<SetupItem> get() = SetupItem.entries.toSet() - satisfied

    fun isSatisfied(item: SetupItem): Boolean = item in satisfied

    companion object {
        /** Every item satisfied; unused-app restrictions not available. */
        val ALL_GRANTED = SetupSnapshot(SetupItem.entries.toSet())
    }
}
