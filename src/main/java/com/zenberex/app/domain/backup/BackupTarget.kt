package com.zenberex.app.domain.backup

/** A place recordings can be backed up to. */
enum class BackupTarget(val keyPrefix: String) {
    /** A user-chosen folder. */
    Folder("folder"),

    /** A Google Drive folder. */
    DriveApi("drive"),
}
