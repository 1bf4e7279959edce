/*
 * Derives onboarding progress from a list of step states; every count, missing list and current
 * step is recomputed from steps on each access, filtering to required steps first.
 */
package com.zenberex.app.domain.setup

data class SetupProgress(val steps: List<SetupStepState>) {
    val required get() = steps.filter { it.step.required }
    val optional get() = steps.filter { !it.step.required }
    val done get() = required.count { it.done }
    val total get() = required.size
    val complete get() = required.all { it.done }
    val missing get() = required.filter { !it.done }.map { it.step }
    val missingForRecording get() = missing.filter { it.blocksRecording }
    /** The first not-done required step. */
    val current get() = missing.firstOrNull()
    /**
     * Gives a 1-based position among required steps; a step not in required gets indexOfFirst's -1
     * plus 1, so 0.
     */
    fun number(step: SetupStep) = required.indexOfFirst { it.step == step } + 1
    /**
     * Steps absent from the list, such as UnusedApps when not applicable, report false.
     */
    fun isDone(step: SetupStep) = steps.firstOrNull { it.step == step }?.done == true

    companion object {
        /** Build progress from per-step "done" truth, applying step applicability. */
        fun of(done: Set<SetupStep>, unusedAppsApplicable: Boolean = true): SetupProgress =
            SetupProgress(
                SetupStep.entries
                    .filter { it != SetupStep.UnusedApps || unusedAppsApplicable }
                    .map { SetupStepState(it, done.contains(it)) }
            )
    }
}
