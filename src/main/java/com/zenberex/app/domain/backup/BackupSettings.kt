package com.zenberex.app.domain.backup

data class BackupSettings(
    /** URI of the folder that recordings are copied into. Null until the user picks one. */
    val folderUri: String? = null,
    /** Signed-in Drive account. Null until the user connects Drive. */
    val driveAccount: String? = null,
    /** Back up automatically after each recorded call. */
    val autoBackup: Boolean = false,
    /** Only back up on an unmetered link. */
    val wifiOnly: Boolean = true,
) {
    /** Enabled sinks in a fixed order (folder first). */
    val targets: List<BackupTarget>
        get() = buildList {
            if (folderUri != null) add(BackupTarget.Folder)
            if (driveAccount != null) add(BackupTarget.DriveApi)
        }

    /**
     * True when folderUri or driveAccount is set. backupAfterCall also requires this.
     */
    val configured: Boolean get() = targets.isNotEmpty()
}
