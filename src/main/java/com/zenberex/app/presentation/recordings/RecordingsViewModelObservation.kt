package com.zenberex.app.presentation.recordings

import com.zenberex.app.domain.model.RecordingSource
import com.zenberex.app.domain.usecase.ObserveRecordingsUseCase
import com.zenberex.app.domain.usecase.RecordingStats
import java.time.LocalDate
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update

private suspend fun RecordingsViewModel.observeRecordings(getRecordings: ObserveRecordingsUseCase) =
    combine(getRecordings(), settingsRepository.settings, filter) { list, settings, q ->
        val withStars = list.map { it.copy(isStarred = it.uri in settings.starredUris) }
        // Samsung inclusion always follows the app settings.
        val effective = q.copy(
            includeSamsung = settings.showSamsungRecordings,
        )
        val samsungHidden = !effective.includeSamsung
        Triple(
            filterRecordings(withStars, effective, clock.zone),
            withStars.filterNot { samsungHidden && it.source == RecordingSource.Samsung },
            effective,
        )
    }.collect { (groups, total, q) ->
        _uiState.update { state ->
            state.copy(
                groups = groups,
                totalRecordings = total.size,
                isLoading = false,
                searchQuery = q.query,
                directionFilter = q.direction,
                starredOnly = q.starredOnly,
                includeSamsungRecordings = q.includeSamsung,
                selectedIds = state.selectedIds.intersect(
                    groups.flatMapTo(mutableSetOf()) { g -> g.recordings.map { it.id } },
                ),
                stats = RecordingStats.from(total, LocalDate.now(clock), clock.zone),
                visibleRecordings = total,
            )
        }
    }
