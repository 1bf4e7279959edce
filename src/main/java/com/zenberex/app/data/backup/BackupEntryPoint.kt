package com.zenberex.app.data.backup

import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

/**
 * Hilt entry point through which the backup worker, which WorkManager
 * creates by class, obtains its [BackupRunner].
 */
@EntryPoint
@InstallIn(SingletonComponent::class)
interface BackupEntryPoint {
    /**
     * WorkManager builds the worker itself, so the runner comes from the singleton graph.
     */
    fun runner(): BackupRunner
}
