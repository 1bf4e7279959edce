/*
 * Holds the onboarding screen's state for a guide that runs in one of two modes, read from the
 * saved "mode" argument. refresh fetches a setup snapshot and, on the first load only, picks the
 * items: the full guide list, or in Missing mode the items required by the current auto-record and
 * Samsung settings that the snapshot does not yet satisfy. A permission change re-syncs the call
 * monitor and then refreshes. complete hands the latest snapshot to the coordinator, syncs the
 * monitor and only then runs the callback.
 */
package com.zenberex.app.presentation.onboarding

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zenberex.app.data.service.CallMonitorController
import com.zenberex.app.domain.settings.SettingsRepository
import com.zenberex.app.domain.setup.FeatureState
import com.zenberex.app.domain.setup.SetupCoordinator
import com.zenberex.app.domain.setup.SetupGate
import com.zenberex.app.domain.setup.SetupItem
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class OnboardingViewModel @Inject constructor(
    savedStateHandle: SavedStateHandle,
    private val settings: SettingsRepository,
    private val setup: SetupCoordinator,
    private val monitor: CallMonitorController,
) : ViewModel() {

    private val _state = MutableStateFlow(
        OnboardingUiState(mode = OnboardingMode.parse(savedStateHandle.get<String>("mode")))
    )
    val state: StateFlow<OnboardingUiState> = _state.asStateFlow()

    /**
     * Kept in memory rather than in savedStateHandle, so this record starts empty again whenever
     * the view model is recreated.
     */
    private val requested = mutableSetOf<SetupItem>()

    fun refresh() {
        viewModelScope.launch {
            // The snapshot is fetched outside update, whose lambda may run more than once, so
            // setup.snapshot is called once per refresh.
            val snap = setup.snapshot()
            _state.update { cur ->
                // The item list is computed once and then kept stable.
                val items = cur.items.ifEmpty {
                    when (cur.mode) {
                        OnboardingMode.Full -> fullGuideItems(snap)
                        OnboardingMode.Missing -> {
                            val s = settings.settings.value
                            val req = SetupGate.requiredItems(
                                FeatureState(s.autoRecordEnabled, s.showSamsungRecordings)
                            )
                            // Set difference: if A and B are required and A is satisfied, only B
                            // is left.
                            val missing = req - snap.satisfied
                            // Filtering the entries keeps the enum's declared order instead of the
                            // set's order.
                            SetupItem.entries.filter { it in missing }
                        }
                    }
                }
                cur.copy(snapshot = snap, items = items)
            }
        }
    }

    /**
     * Records that [item] was requested. Returns true if it had already been
     * requested earlier in this view model's lifetime.
     */
    fun markRequested(item: SetupItem): Boolean {
        val first = item !in requested
        requested += item
        return !first
    }

    /** Re-syncs the call monitor and refreshes the setup state. */
    fun onPermissionsChanged() {
        monitor.sync("onboarding")
        refresh()
    }

    fun complete(onDone: () -> Unit) {
        viewModelScope.launch {
            // Uses a fresh snapshot when no refresh has stored one yet.
            setup.complete(_state.value.snapshot ?: setup.snapshot())
            monitor.sync("onboarding")
            onDone()
        }
    }
}
