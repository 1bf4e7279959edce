package com.zenberex.app.domain.backup

import com.zenberex.app.domain.backup.BackupTarget.DriveApi
import com.zenberex.app.domain.backup.BackupTarget.Folder
import com.zenberex.app.domain.model.Recording
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class BackupPlannerTest {
    private fun rec(id: Long, size: Long, added: Long) =
        Recording(id, "u$id", "r$id.m4a", "r$id", size, "audio/mp4", 0, 0, added)

    @Test fun pendingSkipsEmptyAndDoneForThisTargetOldestFirst() {
        val a = rec(1, 10, 300); val b = rec(2, 10, 100); val c = rec(4, 10, 200)
        val done = setOf(BackupPlanner.doneKey(Folder, c), BackupPlanner.doneKey(DriveApi, a))
        assertEquals("drive:r1.m4a|10", BackupPlanner.doneKey(DriveApi, a))
        assertEquals(listOf(b, a), BackupPlanner.pending(listOf(a, b, rec(3, 0, 50), c), done, Folder))
    }

    @Test fun onlyDriveNeedsANetworkAndWifiOnlyAppliesToIt() {
        assertEquals(BackupNetwork.None, BackupPlanner.network(BackupSettings(folderUri = "f", wifiOnly = true)))
        assertEquals(BackupNetwork.Unmetered, BackupPlanner.network(BackupSettings(folderUri = "f", driveAccount = "me", wifiOnly = true)))
        assertEquals(BackupNetwork.Connected, BackupPlanner.network(BackupSettings(driveAccount = "me", wifiOnly = false)))
    }

    @Test fun backupAfterCallNeedsAutoBackupAndATarget() {
        assertTrue(BackupPlanner.backupAfterCall(BackupSettings(driveAccount = "me", autoBackup = true)))
        assertFalse(BackupPlanner.backupAfterCall(BackupSettings(autoBackup = true)))
        assertFalse(BackupPlanner.backupAfterCall(BackupSettings(driveAccount = "me", autoBackup = false)))
    }
}
