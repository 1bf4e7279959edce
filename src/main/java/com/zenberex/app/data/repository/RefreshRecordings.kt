/*
 * Delegates to the repository's suspending refresh call.
 */
package com.zenberex.app.data.repository

internal suspend fun refreshRecordings(repository: MediaStoreRecordingsRepository) {
  repository.refresh()
}
