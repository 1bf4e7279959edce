/*
 * Holds one shared CallRecordingState, starting from its default, that writers change and readers
 * observe through the read-only state flow.
 */
package com.zenberex.app.data.service

import com.zenberex.app.domain.model.CallRecordingState
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

@Singleton
class CallRecordingStateHolder @Inject constructor() {
    private val _state = MutableStateFlow(CallRecordingState())
    val state: StateFlow<CallRecordingState> = _state.asStateFlow()

    /**
     * Atomic read-modify-write; transform may rerun under contention, so keep it pure.
     */
    fun update(transform: (CallRecordingState) -> CallRecordingState) {
        _state.update(transform)
    }

    fun set(value: CallRecordingState) {
        _state.value = value
    }
}
