package com.zenberex.app.domain.setup

/**
 * Pure decision logic for the onboarding trigger:
 *  - not completed, core missing                  → FullGuide
 *  - not completed, core satisfied                → None
 *  - completed, required items missing, not all
 *    of them snoozed                              → MissingOnly
 *  - completed, all missing required items snoozed,
 *    or nothing required missing                  → None
 */
object SetupGate {

    val CORE_ITEMS = setOf(SetupItem.AudioFiles, SetupItem.Phone, SetupItem.Microphone)

    /** Core items required by the enabled features. */
    fun requiredItems(features: FeatureState): Set<SetupItem> = buildSet {
        if (features.showSamsungRecordings) add(SetupItem.AudioFiles)
        if (features.autoRecordEnabled) {
            add(SetupItem.Phone)
            add(SetupItem.Microphone)
        }
    }

    fun decide(
        onboardingCompleted: Boolean,
        snapshot: SetupSnapshot,
        features: FeatureState,
        snoozed: Set<SetupItem> = emptySet()
    ): OnboardingDecision {
        if (!onboardingCompleted) {
            // Before completion, every core item is checked, whatever the feature flags say.
            val missing = (CORE_ITEMS - snapshot.satisfied)
            return if (missing.isEmpty()) {
                // No core item missing — nothing left to show.
                OnboardingDecision.None
            } else {
                OnboardingDecision.FullGuide(missing)
            }
        }
        // If both flags are off, nothing is required and completed onboarding always yields None.
        val required = requiredItems(features)
        val missing = required - snapshot.satisfied
        if (missing.isEmpty()) return OnboardingDecision.None
        // One unsnoozed item reopens guidance for all missing items, snoozed ones included. For
        // example, missing {Phone, Microphone} with snoozed {Phone} gives MissingOnly({Phone,
        // Microphone}).
        val unsnoozed = missing - snoozed
        return if (unsnoozed.isEmpty()) OnboardingDecision.None
        else OnboardingDecision.MissingOnly(missing)
    }

    /** Prune snoozed to only items still unsatisfied. */
    fun pruneSnoozed(snoozed: Set<SetupItem>, snapshot: SetupSnapshot): Set<SetupItem> =
        snoozed - snapshot.satisfied

    /**
     * FullGuide lists every item, optional and already satisfied ones too. MissingOnly keeps enum
     * declaration order.
     */
    fun itemsToShow(decision: OnboardingDecision): List<SetupItem> = when (decision) {
        OnboardingDecision.None -> emptyList()
        is OnboardingDecision.FullGuide -> SetupItem.entries
        is OnboardingDecision.MissingOnly -> SetupItem.entries.filter { it in decision.items }
    }
}
