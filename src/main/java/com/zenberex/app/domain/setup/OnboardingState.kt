package com.zenberex.app.domain.setup

// Onboarding progress
data class OnboardingState(
    val completed: Boolean = false,
    val snoozed: Set<SetupItem> = emptySet(),
)
