/*
 * Runs one backup as a WorkManager job and turns the runner's outcome into a work result. The
 * runner comes from a Hilt entry point, and the reason comes from the input data.
 */
package com.zenberex.app.data.backup

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import dagger.hilt.android.EntryPointAccessors

/** Runs one backup in the background through [BackupRunner]. */
class BackupWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // The runner is looked up here because the worker's constructor only takes a context and
        // parameters.
        val runner = EntryPointAccessors
            .fromApplication(applicationContext, BackupEntryPoint::class.java)
            .runner()
        // Work queued without a reason is reported as scheduled.
        val reason = inputData.getString(KEY_REASON) ?: "scheduled"
        return when (runner.run(reason)) {
            // Retry until the attempt limit is reached, then give up.
            BackupOutcome.Retry -> if (runAttemptCount < MAX_ATTEMPTS) {
                // runAttemptCount starts at 0, so a Retry on counts 0 through 5 reschedules the
                // work, and a Retry at count 6 ends in failure.
                Result.retry()
            } else {
                Result.failure()
            }
            BackupOutcome.Done -> Result.success()
            // A Failed outcome is final and is never retried.
            BackupOutcome.Failed -> Result.failure()
        }
    }

    companion object {
        const val KEY_REASON = "reason"
        const val MAX_ATTEMPTS = 6
    }
}
