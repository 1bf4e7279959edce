/*
 * Waits for the start and end location fix attempts, builds one call location record from them and
 * the call details, stores it and logs the result.
 */
package com.zenberex.app.data.service

import com.zenberex.app.data.diagnostics.DiagnosticCategory
import com.zenberex.app.domain.location.FixAttempt
import com.zenberex.app.domain.location.LocationClassifier
import com.zenberex.app.domain.model.CallDirection
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Deferred

/** Persists each call’s start and end location. */
internal suspend fun CallRecordingService.saveCallLocation(
    uri: String, callStart: Long, endedAtMillis: Long, finalDirection: CallDirection,
    finalNumber: String, contact: String?,
    startAttempt: Deferred<FixAttempt>, endAttempt: Deferred<FixAttempt>,
) {
    // Any failure in awaiting, building or storing is logged instead of thrown, so the caller
    // continues.
    runCatching {
        val start = startAttempt.await()
        val end = endAttempt.await()
        val location = LocationClassifier.build(
            uri, callStart, endedAtMillis, finalDirection, finalNumber, contact, start, end,
        )
        locationStore.add(location)
        log(DiagnosticCategory.Location,
            "Saved call location: start=${location.start.classification}, end=${location.end.classification}")
    }.onFailure {
        // Cancellation is rethrown so coroutine cancellation still propagates rather than being
        // swallowed as a save failure.
        if (it is CancellationException) throw it
        log(DiagnosticCategory.Location,
            "Could not save call location: ${it.message}")
    }
}
