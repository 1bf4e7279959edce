/*
 * Relays each recordings list from the repository flow into the producer channel, suspending while
 * collecting.
 */
package com.zenberex.app.data.repository

import com.zenberex.app.domain.model.Recording
import kotlinx.coroutines.channels.ProducerScope

internal suspend fun ProducerScope<List<Recording>>.forwardRecordings(
  repository: MediaStoreRecordingsRepository,
) {
  repository.recordings.collect { send(it) }
}
