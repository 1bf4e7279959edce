package com.zenberex.app.data.service

import com.zenberex.app.domain.repository.RecordingsRepository
import com.zenberex.app.domain.settings.SettingsRepository
import com.zenberex.app.domain.usecase.SelectExpiredRecordingsUseCase
import java.time.Clock
import javax.inject.Inject

/**
 * Deletes the app's own unstarred recordings older than the auto-delete setting. Runs at app
 * start and after each call; the repository does its work on the IO dispatcher, so it is safe
 * to call from the main thread.
 */
class AutoDeleteRunner @Inject constructor(
    private val repository: RecordingsRepository,
    private val settings: SettingsRepository,
    private val selectExpired: SelectExpiredRecordingsUseCase,
    private val clock: Clock,
) {
    suspend fun run() {
        val days = settings.settings.value.autoDeleteAfterDays
        if (days <= 0) return
        val expired = selectExpired(repository.snapshot(), clock.millis(), days)
        if (expired.isNotEmpty()) repository.deleteMany(expired)
    }
}
