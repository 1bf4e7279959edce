package com.zenberex.app.domain.setup

/** One step's presentation state for the onboarding chrome. */
data class SetupStepState(
    val step: SetupStep,
    val done: Boolean,
)
