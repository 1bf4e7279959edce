/*
 * Drives the backup screen by reading and writing backup settings, starting backup work and
 * handling Google Drive sign-in. One combined state flow merges the store's settings and status,
 * the scheduler's work state and the local sign-in message, so every setter only writes to the
 * store and the UI picks up the change. Drive sign-in runs in a loop: authorize either returns a
 * token, an error, or a consent sender. The UI launches that sender, calls onConsentLaunched, and
 * passes the result to onDriveConsentResult, which feeds the same handler.
 */
package com.zenberex.app.presentation.backup

import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.net.Uri

import androidx.documentfile.provider.DocumentFile
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.zenberex.app.data.backup.BackupScheduler
import com.zenberex.app.data.backup.BackupStore
import com.zenberex.app.data.backup.DriveAuth
import com.zenberex.app.data.diagnostics.DiagnosticCategory
import com.zenberex.app.data.diagnostics.DiagnosticsLog
import com.zenberex.app.domain.model.Recording
import com.zenberex.app.domain.repository.RecordingsRepository

import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext

import javax.inject.Inject

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Backup tab: configures where and when recordings are backed up, shows what
 * happened last, and shares recordings out.
 */
@HiltViewModel
class BackupViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val store: BackupStore,
    private val scheduler: BackupScheduler,
    private val repository: RecordingsRepository,
    private val diagnostics: DiagnosticsLog,
) : ViewModel() {

    /** Result text from the sign-in flow (shown inline on the card). */
    private val driveMessage = MutableStateFlow<String?>(null)

    /**
     * A pending Play-services consent request for the UI to launch
     * (the "allow access to your data" sheet).
     */
    private val _consent = MutableStateFlow<IntentSender?>(null)
    /**
     * The sender stays here until onConsentLaunched clears it, so a collector that comes back sees
     * it again unless the UI clears it right after launching.
     */
    val consent: StateFlow<IntentSender?> = _consent.asStateFlow()

    /**
     * Any emission from the four sources rebuilds the whole state, including the folder name
     * lookup. The seed value is built synchronously from the store's current values, so the first
     * frame already shows real settings, with work Idle and no message. WhileSubscribed(5_000)
     * keeps the upstream alive for five seconds after the last collector leaves.
     */
    val state: StateFlow<BackupUiState> = combine(
        store.settings,
        store.status,
        scheduler.state(),
        driveMessage,
    ) { settings, status, work, message ->
        BackupUiState(
            settings = settings,
            status = status,
            work = work,
            folderName = settings.folderUri?.let { folderName(it) },
            driveConfigured = DriveAuth.configured,
            driveMessage = message,
        )
    }.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000),
        BackupUiState(
            settings = store.settings.value,
            status = store.status.value,
            driveConfigured = DriveAuth.configured,
        ),
    )

    /** Human-readable name for the chosen folder tree. */
    private fun folderName(uri: String): String =
        runCatching {
            // If the provider lookup throws or gives null, the name is parsed from the URI text.
            // The text after "/tree/" is decoded, then the part after the first ':' is kept. For
            // example "primary%3ABackups" becomes "Backups", and "primary%3A" becomes "" and is
            // shown as "/".
            DocumentFile.fromTreeUri(context, Uri.parse(uri))?.name
        }.getOrNull() ?: Uri.decode(uri.substringAfterLast("/tree/", uri))
            .substringAfter(':').ifBlank { "/" }

    // ---- local folder ----

    /** Folder picked via SAF: persist the grant and start backing up. */
    fun onFolderChosen(uri: Uri) {
        val flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        // A failed grant is only logged. The folder is still saved and a backup is still started.
        runCatching { context.contentResolver.takePersistableUriPermission(uri, flags) }
            .onFailure { diagnostics.log(DiagnosticCategory.Backup, "Folder permission not persisted: ${it.message}") }
        store.setFolder(uri.toString())
        diagnostics.log(DiagnosticCategory.Backup, "Backup folder chosen (${uri.authority})")
        // The first backup starts right away instead of waiting for the next call.
        scheduler.backupNow()
    }

    fun onRemoveFolder() {
        // The grant on the current folder is released before the setting is cleared. A failure
        // here is ignored without logging.
        store.settings.value.folderUri?.let { old ->
            runCatching {
                context.contentResolver.releasePersistableUriPermission(
                    Uri.parse(old),
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
                )
            }
        }
        store.setFolder(null)
    }

    // ---- toggles / actions ----

    fun setAutoBackup(enabled: Boolean) {
        store.setAutoBackup(enabled)
        diagnostics.log(DiagnosticCategory.Backup, "Auto-backup after each call ${if (enabled) "on" else "off"}")
    }

    fun setWifiOnly(enabled: Boolean) {
        store.setWifiOnly(enabled)
        diagnostics.log(DiagnosticCategory.Backup, "Wi-Fi only ${if (enabled) "on" else "off"}")
    }

    fun backupNow() {
        diagnostics.log(DiagnosticCategory.Backup, "Back up now requested")
        scheduler.backupNow()
    }

    /** Hands the newest recordings, at most SHARE_ALL_LIMIT, to [share]. */
    fun shareAll(share: (List<Recording>) -> Unit) {
        viewModelScope.launch {
            // Newest first by date added. An empty repository hands an empty list to share.
            val all = repository.snapshot().sortedByDescending { it.dateAddedMillis }
            // With 250 recordings, the 200 newest are kept and the log reads "200 of 250".
            val list = all.take(SHARE_ALL_LIMIT)
            diagnostics.log(
                DiagnosticCategory.Backup,
                "Share all: ${list.size} of ${all.size} recording(s)",
            )
            // The callback runs inside the viewModelScope coroutine, after the snapshot returns.
            share(list)
        }
    }

    // ---- Google Drive ----

    /** Start the Drive sign-in flow. */
    fun connectDrive() {
        // The old message is cleared so a previous error does not stay on the card during a new
        // attempt.
        driveMessage.value = null
        viewModelScope.launch { handle(DriveAuth.authorize(context)) }
    }

    /** A consent Intent was handed to the UI to launch. */
    fun onConsentLaunched() {
        _consent.value = null
    }

    /** The Play-services consent sheet returned; complete authorization. */
    fun onDriveConsentResult(data: Intent?) {
        // A null result counts as cancellation and DriveAuth is not called.
        if (data == null) {
            driveMessage.value = "Cancelled"
            return
        }
        handle(DriveAuth.fromIntent(context, data))
    }

    private fun handle(outcome: DriveAuth.Outcome) {
        when (outcome) {
            is DriveAuth.Outcome.Token -> {
                // A missing account name is stored as a generic label. A backup starts as soon as
                // the token arrives.
                store.setDriveAccount(outcome.account ?: "Google account")
                diagnostics.log(DiagnosticCategory.Backup, "Google Drive connected")
                scheduler.backupNow()
            }
            is DriveAuth.Outcome.NeedsUi -> _consent.value = outcome.intentSender
            is DriveAuth.Outcome.Error -> {
                // The error shows inline through the combined state and is also logged.
                driveMessage.value = outcome.message
                diagnostics.log(DiagnosticCategory.Backup, "Google Drive connect failed: ${outcome.message}")
            }
        }
    }

    fun disconnectDrive() {
        // Only the stored account is cleared. Any driveMessage left over is kept.
        store.setDriveAccount(null)
        diagnostics.log(DiagnosticCategory.Backup, "Google Drive disconnected")
    }

    companion object {
        /** Maximum number of recordings handed out by share-all. */
        const val SHARE_ALL_LIMIT = 200
    }
}
