/*
 * Holds the onboarding screen's mode, setup snapshot and item list.
 */
package com.zenberex.app.presentation.onboarding

import com.zenberex.app.domain.setup.SetupItem
import com.zenberex.app.domain.setup.SetupSnapshot

data class OnboardingUiState(
    val mode: OnboardingMode = OnboardingMode.Full,
    val snapshot: SetupSnapshot? = null,
    val items: List<SetupItem> = emptyList(),
) {
    /**
     * Without a snapshot nothing counts as done; otherwise it counts the items the snapshot
     * satisfies.
     */
    val doneCount: Int get() = snapshot?.let { s -> items.count { s.isSatisfied(it) } } ?: 0
    /**
     * With a snapshot and an empty item list this is true, since 0 equals 0.
     */
    val allDone: Boolean get() = snapshot != null && doneCount == items.size
}
