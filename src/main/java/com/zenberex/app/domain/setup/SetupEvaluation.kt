package com.zenberex.app.domain.setup

/** Bundles a decision with the snapshot it was based on. */
data class SetupEvaluation(val decision: OnboardingDecision, val snapshot: SetupSnapshot)
