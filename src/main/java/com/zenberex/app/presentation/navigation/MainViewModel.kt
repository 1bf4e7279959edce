/*
 * Gives the UI the current settings, call recording state and required-setup progress, and
 * computes the onboarding gate. refresh reads a settings snapshot, asks the setup coordinator for
 * a routing decision, takes a new generation number, re-checks the required items, then publishes
 * all three as one GateState. The constructor starts the first evaluation, and later calls are
 * ignored while one is still running.
 */
package com.zenberex.app.presentation.navigation

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zenberex.app.data.service.CallRecordingStateHolder
import com.zenberex.app.data.setup.RequiredSetupChecker
import com.zenberex.app.domain.model.CallRecordingState
import com.zenberex.app.domain.settings.AppSettings
import com.zenberex.app.domain.settings.SettingsRepository
import com.zenberex.app.domain.setup.FeatureState
import com.zenberex.app.domain.setup.OnboardingDecision
import com.zenberex.app.domain.setup.SetupCoordinator
import com.zenberex.app.domain.setup.SetupProgress
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class MainViewModel @Inject constructor(
    private val settingsRepository: SettingsRepository,
    stateHolder: CallRecordingStateHolder,
    private val setup: SetupCoordinator,
    /**
     * Running evaluation of the required items.
     */
    private val requiredSetup: RequiredSetupChecker,
) : ViewModel() {

    /**
     * Live required-setup progress.
     */
    val setupProgress: StateFlow<SetupProgress> = requiredSetup.progress

    val settings: StateFlow<AppSettings> = settingsRepository.settings
    val callState: StateFlow<CallRecordingState> = stateHolder.state

    /**
     * Stays null until the first evaluation finishes, so collectors can tell a gate that is not
     * known yet from a real decision.
     */
    private val _gate = MutableStateFlow<GateState?>(null)

    /**
     * The gate decision plus its evaluation generation (see [GateState]).
     */
    val gate: StateFlow<GateState?> = _gate.asStateFlow()

    /**
     * Starts at 0, so the first published GateState carries seq 1, the next one 2, and so on.
     */
    private var seq: Int = 0

    private var job: Job? = null

    init {
        refresh()
    }

    /**
     * Re-evaluates the gate. Gating on [job] being idle keeps repeated
     * calls from spawning overlapping evaluations.
     */
    fun refresh() {
        // A call made while an evaluation is running is dropped, not queued, so it will not pick
        // up settings that changed during that run.
        if (job?.isActive == true) return
        job = viewModelScope.launch {
            val s = settingsRepository.settings.value
            // Any exception from evaluate yields None instead of failing the launched coroutine.
            val decision = runCatching {
                setup.evaluate(FeatureState(s.autoRecordEnabled, s.showSamsungRecordings)).decision
            }.getOrDefault(OnboardingDecision.None)
            // Evaluate the required items in the same generation as the decision.
            val generation = ++seq
            val setupComplete = requiredSetup.refresh().complete
            _gate.value = GateState(decision, generation, setupComplete)
        }
    }
}
