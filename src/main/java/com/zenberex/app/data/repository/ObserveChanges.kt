/*
 * Refreshes the repository once change signals pause for 750 ms, so a burst of changes triggers
 * one refresh.
 */
package com.zenberex.app.data.repository

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.debounce

@OptIn(kotlinx.coroutines.FlowPreview::class)
internal suspend fun observeChanges(
  changes: MutableSharedFlow<Unit>,
  repository: MediaStoreRecordingsRepository,
) {
  changes.debounce(750).collect { repository.refresh() }
}
