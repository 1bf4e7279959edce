/*
 * Both triggers read the current settings and funnel into enqueue, which turns the planner's
 * network choice into a WorkManager constraint and passes the reason to the worker. Every request
 * shares one unique name, so state() sees the whole chain and reduces it to running, waiting or
 * idle.
 */
package com.zenberex.app.data.backup

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.zenberex.app.domain.backup.BackupNetwork
import com.zenberex.app.domain.backup.BackupPlanner
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Schedules backup runs as unique work; a run requested while another is
 * active is appended behind it.
 */
@Singleton
class BackupScheduler @Inject constructor(
    @ApplicationContext private val context: Context,
    private val store: BackupStore,
) {
    /**
     * Looked up on each use; WorkManager returns its process-wide instance.
     */
    private val work get() = WorkManager.getInstance(context)

    /** Enqueues a run when the settings ask for a backup after each call. */
    fun afterCall() {
        if (BackupPlanner.backupAfterCall(store.settings.value)) enqueue("after call")
    }

    /**
     * Backup now ignores the after-call toggle (that only controls the
     * automatic kick), but still requires a configured target.
     */
    fun backupNow() {
        if (store.settings.value.configured) enqueue("manual")
    }

    private fun enqueue(reason: String) {
        val network = BackupPlanner.network(store.settings.value)
        val constraint = when (network) {
            BackupNetwork.None -> NetworkType.NOT_REQUIRED
            BackupNetwork.Connected -> NetworkType.CONNECTED
            BackupNetwork.Unmetered -> NetworkType.UNMETERED
        }
        // Retries, when the worker asks for one, wait 30 s and then roughly double: 60 s, 120 s.
        val request = OneTimeWorkRequestBuilder<BackupWorker>()
            .setConstraints(Constraints.Builder().setRequiredNetworkType(constraint).build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .setInputData(workDataOf(BackupWorker.KEY_REASON to reason))
            .addTag(UNIQUE)
            .build()
        // If the existing chain already failed or was cancelled, it is replaced rather than
        // appended, so a new run isn't stuck behind a dead one.
        work.enqueueUniqueWork(UNIQUE, ExistingWorkPolicy.APPEND_OR_REPLACE, request)
    }

    fun state(): Flow<BackupWorkState> =
        work.getWorkInfosForUniqueWorkFlow(UNIQUE).map { infos ->
            when {
                // Running wins over waiting: one running plus one blocked appended run reports
                // Running; an empty or finished chain falls to Idle.
                infos.any { it.state == WorkInfo.State.RUNNING } -> BackupWorkState.Running
                infos.any { it.state == WorkInfo.State.ENQUEUED || it.state == WorkInfo.State.BLOCKED } -> BackupWorkState.Waiting
                else -> BackupWorkState.Idle
            }
        }

    private companion object {
        const val UNIQUE = "recordings-backup"
    }
}
