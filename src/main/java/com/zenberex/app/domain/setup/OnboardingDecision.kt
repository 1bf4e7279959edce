/*
 * Three onboarding outcomes: None shows nothing, while MissingOnly and FullGuide each carry the
 * set of setup items to present.
 */
package com.zenberex.app.domain.setup

/** Which onboarding flow to show. */
sealed interface OnboardingDecision {
    data object None : OnboardingDecision
    data class MissingOnly(val items: Set<SetupItem>) : OnboardingDecision
    data class FullGuide(val missing: Set<SetupItem>) : OnboardingDecision
}
