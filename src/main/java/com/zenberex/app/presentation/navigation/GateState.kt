package com.zenberex.app.presentation.navigation

import com.zenberex.app.domain.setup.OnboardingDecision

/**
 * The routing decision together with its evaluation generation. [seq]
 * grows with every evaluation, so a fresh gate update differs from an
 * earlier one even when the decision itself hasn't changed.
 */
data class GateState(
    val decision: OnboardingDecision,
    val seq: Int,
    /**
     * True once every required item is done. Distinct from [decision],
     * which routes the user to the wizard.
     */
    val setupComplete: Boolean = true,
)
