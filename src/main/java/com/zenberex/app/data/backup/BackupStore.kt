/*
 * Keeps the backup settings and progress in a private shared-preferences file and publishes them
 * as two state flows. Every mutating call except the driveFolderId setter goes through write,
 * which stores the change and then rebuilds both flow values from the preferences. The status
 * value depends on the done set, because backedUpTotal is its size, so markDone also updates
 * status. The driveFolderId setter skips write, so it is applied without a synchronous commit and
 * neither flow is republished.
 */
package com.zenberex.app.data.backup

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.zenberex.app.domain.backup.BackupSettings
import com.zenberex.app.domain.backup.BackupStatus
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Where the recordings get backed up, and how far the backup has got. Stored
 *  locally in shared preferences. */
@Singleton
class BackupStore @Inject constructor(
    @ApplicationContext context: Context,
) {
    private val prefs = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /**
     * prefs is declared above this line, so it is already set when read() runs during
     * construction; moving it below would make these reads fail.
     */
    private val _settings = MutableStateFlow(read())
    val settings: StateFlow<BackupSettings> = _settings.asStateFlow()

    private val _status = MutableStateFlow(readStatus())
    val status: StateFlow<BackupStatus> = _status.asStateFlow()

    /**
     * Unset keys fall back to defaults: backup is off, Wi-Fi only is on, and there is no folder or
     * account.
     */
    private fun read() = BackupSettings(
        folderUri = prefs.getString(K_FOLDER, null),
        driveAccount = prefs.getString(K_DRIVE, null),
        autoBackup = prefs.getBoolean(K_AUTO, false),
        wifiOnly = prefs.getBoolean(K_WIFI, true),
    )

    /**
     * lastRunMillis stays 0 and lastError stays null until recordRun stores them.
     */
    private fun readStatus() = BackupStatus(
        lastRunMillis = prefs.getLong(K_LAST_RUN, 0L),
        lastUploaded = prefs.getInt(K_LAST_COUNT, 0),
        backedUpTotal = done().size,
        lastError = prefs.getString(K_LAST_ERROR, null),
    )

    // Commits synchronously, then republishes settings and status.
    private fun write(block: SharedPreferences.Editor.() -> Unit) {
        prefs.edit(commit = true) { block() }
        _settings.value = read()
        // Status is reread on every write, even for settings-only changes, so it never lags behind
        // markDone or recordRun.
        _status.value = readStatus()
    }

    fun setFolder(uri: String?) = write {
        if (uri == null) remove(K_FOLDER) else putString(K_FOLDER, uri)
    }

    /** Sets the cloud account, or clears it together with its folder id when null. */
    fun setDriveAccount(account: String?) = write {
        if (account == null) {
            remove(K_DRIVE)
            // The folder id belongs to the account, so it is cleared with it; it is not part of
            // the settings flow.
            remove(K_DRIVE_FOLDER_ID)
        } else {
            putString(K_DRIVE, account)
        }
    }

    /** Id of the backup folder on the cloud account. */
    var driveFolderId: String?
        get() = prefs.getString(K_DRIVE_FOLDER_ID, null)
        set(value) {
            // A null value removes the key.
            prefs.edit { putString(K_DRIVE_FOLDER_ID, value) }
        }

    fun setAutoBackup(enabled: Boolean) = write { putBoolean(K_AUTO, enabled) }

    fun setWifiOnly(enabled: Boolean) = write { putBoolean(K_WIFI, enabled) }

    /** The keys already backed up. */
    fun done(): Set<String> = prefs.getStringSet(K_DONE, null)?.toSet() ?: emptySet()

    /**
     * A new set is stored each time; for example, done {a, b} plus c gives three keys and
     * backedUpTotal 3, while marking an existing key leaves the count unchanged.
     */
    fun markDone(key: String) = write { putStringSet(K_DONE, done() + key) }

    fun recordRun(uploaded: Int, error: String?, now: Long) = write {
        putLong(K_LAST_RUN, now)
        putInt(K_LAST_COUNT, uploaded)
        // A null error clears any earlier error, so a clean run leaves lastError null.
        if (error == null) remove(K_LAST_ERROR) else putString(K_LAST_ERROR, error)
    }

    private companion object {
        const val FILE = "backup"
        const val K_FOLDER = "folder_uri"
        const val K_DRIVE = "drive_account"
        const val K_DRIVE_FOLDER_ID = "drive_folder_id"
        const val K_AUTO = "auto_backup"
        const val K_WIFI = "wifi_only"
        const val K_DONE = "done_keys"
        const val K_LAST_RUN = "last_run"
        const val K_LAST_COUNT = "last_count"
        const val K_LAST_ERROR = "last_error"
    }
}
