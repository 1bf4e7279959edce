package com.zenberex.app.data.repository

private suspend fun refreshRecordings(repository: MediaStoreRecordingsRepository) {
  repository.refresh()
}
