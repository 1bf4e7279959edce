package com.zenberex.app.domain.setup

import javax.inject.Inject

/**
 * Orchestrates onboarding:
 *  - Full guided flow while onboarding is not completed.
 *  - Targeted guidance for the missing required items only afterwards.
 *
 * Snooze semantics:
 *  - Pruning: items that are now satisfied leave the snooze set silently.
 *  - Snooze does not expire while items are missing; it stays until the
 *    item is satisfied (pruning).
 */
class SetupCoordinator @Inject constructor(
    private val store: OnboardingStore,
    private val status: SetupStatusProvider
) {

    /** Evaluates what onboarding guidance to show for the given features. */
    suspend fun evaluate(features: FeatureState): SetupEvaluation {
        val snapshot = status.snapshot()
        val stored = store.current()
        // Prune before deciding so items satisfied since they were snoozed stop counting. Only
        // write when something was removed.
        val pruned = SetupGate.pruneSnoozed(stored.snoozed, snapshot)
        if (pruned != stored.snoozed) store.setSnoozed(pruned)

        val decision = SetupGate.decide(
            onboardingCompleted = stored.completed,
            snapshot = snapshot,
            features = features,
            snoozed = pruned
        )

        // First onboarding satisfied with nothing left to do — just close it.
        if (!stored.completed && decision == OnboardingDecision.None) {
            // Once core items are satisfied, evaluations switch to the required-items rules in
            // SetupGate.decide.
            store.setCompleted(true)
        }
        return SetupEvaluation(decision, snapshot)
    }

    /** Mark onboarding complete: snooze currently-missing items, set completed. */
    suspend fun complete(snapshot: SetupSnapshot) {
        val stored = store.current()
        // Satisfied items are dropped before this snapshot's missing items are added. For example,
        // snoozed {Phone}, Phone now satisfied, missing {Microphone} gives {Microphone}.
        val newSnooze = SetupGate.pruneSnoozed(stored.snoozed, snapshot) + snapshot.missing
        store.setSnoozed(newSnooze)
        // Snoozed items are written before completion is set.
        store.setCompleted(true)
    }

    /** Fresh snapshot of the current setup status. */
    suspend fun snapshot(): SetupSnapshot = status.snapshot()
}
