package com.zenberex.app.domain.setup

/**
 * Decides whether record-on-call may start.
 *
 * [autoRecord] is the user's auto-record preference.
 * [missing] is the list of missing required setup steps.
 * [warnings] is the list of display-only setup steps.
 *
 * Decision rule:
 *   allowed = autoRecord AND missing.none { it is Microphone or Phone }
 *
 * Warnings are packaged in the decision but never contribute to blockers.
 * This class has zero Android dependencies and is directly JVM-unit-testable.
 */
object CallGate {
    fun decide(autoRecord: Boolean, missing: List<SetupStep>, warnings: List<SetupStep>): CallGateDecision {
        val blockers = buildList {
            // Auto-record off is added first, so it always leads the blockers list.
            if (!autoRecord) add("auto-record OFF")
            // Only Microphone and Phone block; a step listed twice in missing yields two blocker
            // entries.
            missing.filter { it == SetupStep.Microphone || it == SetupStep.Phone }
                .forEach { add("${it.name} permission missing") }
        }
        // Non-blocking: the display-only warnings plus any missing non-blocking step — tag only.
        val softWarnings = (warnings + missing.filterNot { it == SetupStep.Microphone || it == SetupStep.Phone})
            .filterNot { it == SetupStep.AutoRecord }   // blocker, already in blockers if off
            .distinct()
        // With auto-record on and no blocking step missing, allowed is true whatever the warnings
        // hold.
        return CallGateDecision(
            allowed = blockers.isEmpty(),
            blockers = blockers,
            warnings = softWarnings.map { it.name },
        )
    }
}
