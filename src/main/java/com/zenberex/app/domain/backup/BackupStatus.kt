/*
 * Snapshot of backup outcomes; every field defaults to zero or no error.
 */
package com.zenberex.app.domain.backup

data class BackupStatus(
    val lastRunMillis: Long = 0L,
    val lastUploaded: Int = 0,
    val backedUpTotal: Int = 0,
    val lastError: String? = null,
)
