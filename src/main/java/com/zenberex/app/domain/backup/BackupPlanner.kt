package com.zenberex.app.domain.backup

import com.zenberex.app.domain.model.Recording

/**
 * Stateless helpers. pending() skips zero-size files and orders the rest oldest first, so one file
 * can be done for one target and still pending for another.
 */
object BackupPlanner {
    /** Drive folder that all recordings are uploaded into. */
    const val DRIVE_FOLDER_NAME = "Call Recorder Pro"

    /** Identity of a recording file: its name and size. */
    fun key(recording: Recording): String = "${recording.name}|${recording.sizeBytes}"

    /** Per-target completion key, so the same file can go to two places. */
    fun doneKey(target: BackupTarget, recording: Recording): String =
        "${target.keyPrefix}:${key(recording)}"

    /** Everything not yet backed up for [target], oldest first. */
    fun pending(all: List<Recording>, done: Set<String>, target: BackupTarget): List<Recording> =
        all.filter { it.sizeBytes > 0L && doneKey(target, it) !in done }
            .sortedBy { it.dateAddedMillis }

    /**
     * Picks the strictest link any enabled target needs. wifiOnly only has effect when Drive is
     * enabled, because a folder copy needs no network.
     */
    fun network(settings: BackupSettings): BackupNetwork = when {
        settings.wifiOnly && settings.targets.contains(BackupTarget.DriveApi) -> BackupNetwork.Unmetered
        settings.targets.contains(BackupTarget.DriveApi) -> BackupNetwork.Connected
        else -> BackupNetwork.None // Drive needs a network link; a folder alone needs none
    }

    /** Whether an end-of-call should kick a backup pass. */
    fun backupAfterCall(settings: BackupSettings): Boolean =
        settings.autoBackup && settings.configured
}
