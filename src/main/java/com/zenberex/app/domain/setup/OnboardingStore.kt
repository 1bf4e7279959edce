/*
 * Holds onboarding progress, exposed both as an observable flow and as a one-shot current
 * snapshot, with suspend setters for completion and snoozed items.
 */
package com.zenberex.app.domain.setup

import kotlinx.coroutines.flow.Flow

interface OnboardingStore {
    val state: Flow<OnboardingState>
    suspend fun setCompleted(completed: Boolean)
    suspend fun setSnoozed(items: Set<SetupItem>)
    suspend fun current(): OnboardingState
}
