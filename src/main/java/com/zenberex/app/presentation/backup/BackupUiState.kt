/*
 * Immutable snapshot the backup screen renders, merging stored settings and status, background
 * work state, a display name for the folder, and Drive sign-in feedback.
 */
package com.zenberex.app.presentation.backup

import com.zenberex.app.data.backup.BackupWorkState
import com.zenberex.app.domain.backup.BackupSettings
import com.zenberex.app.domain.backup.BackupStatus

data class BackupUiState(
    val settings: BackupSettings = BackupSettings(),
    val status: BackupStatus = BackupStatus(),
    val work: BackupWorkState = BackupWorkState.Idle,
    val folderName: String? = null,
    val driveConfigured: Boolean = false,
    val driveMessage: String? = null,
)
