/*
 * Runs one backup pass on the IO dispatcher. For each target in the stored settings it asks
 * BackupPlanner which recordings are still pending, copies them to a document-tree folder or
 * uploads them to Drive, and marks each finished file in BackupStore so later passes skip it.
 * IOExceptions make the outcome Retry, other exceptions make it Failed, and cancellation is
 * rethrown. After the targets it may export the text log into the same folder, then stores the
 * run's count and last failure.
 */
package com.zenberex.app.data.backup

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import com.zenberex.app.data.diagnostics.DiagnosticCategory
import com.zenberex.app.data.diagnostics.DiagnosticsLog
import com.zenberex.app.data.texts.TextLogStore
import com.zenberex.app.domain.backup.BackupPlanner
import com.zenberex.app.domain.backup.BackupTarget
import com.zenberex.app.domain.model.Recording
import com.zenberex.app.domain.repository.RecordingsRepository
import com.zenberex.app.domain.settings.SettingsRepository
import com.zenberex.app.domain.texts.TextExport
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.IOException
import java.io.InputStream
import java.time.Clock
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Performs one backup pass: copies every configured target's pending
 * recordings out.
 */
@Singleton
class BackupRunner @Inject constructor(
    @ApplicationContext private val context: Context,
    private val repository: RecordingsRepository,
    private val store: BackupStore,
    private val drive: DriveClient,
    private val diagnostics: DiagnosticsLog,
    private val clock: Clock,
    // Optional; without them the text log export is skipped.
    private val textStore: TextLogStore? = null,
    private val settingsRepository: SettingsRepository? = null,
) {
    private fun log(message: String) = diagnostics.log(DiagnosticCategory.Backup, message)

    /**
     * Returns Done without touching any target or the store's run record when settings are not
     * configured.
     */
    suspend fun run(reason: String): BackupOutcome = withContext(Dispatchers.IO) {
        val settings = store.settings.value
        if (!settings.configured) return@withContext BackupOutcome.Done
        // The recording snapshot is taken once and reused for every target in this pass.
        val recordings = repository.snapshot()
        var newFiles = 0
        var retry = false
        var failure: String? = null
        for (target in settings.targets) {
            // store.done() is re-read for each target, so keys marked by an earlier target in this
            // pass are seen here.
            val pending = BackupPlanner.pending(recordings, store.done(), target)
            if (pending.isEmpty()) continue
            log("Backup ($reason) to ${target.name}: ${pending.size} file(s)")
            try {
                // The addition happens only when the when returns, so a target that throws midway
                // adds nothing to newFiles, even though the files it copied before the throw are
                // already marked done.
                newFiles += when (target) {
                    // The Folder target assumes folderUri is set; if it is null, the resulting
                    // exception lands in the generic catch and is reported as Failed.
                    BackupTarget.Folder -> toFolder(settings.folderUri!!, pending)
                    BackupTarget.DriveApi -> toDrive(pending)
                }
            } catch (ioe: IOException) {
                // Once any target hits an IOException, retry stays true; failure keeps only the
                // message of the most recent failing target.
                retry = true
                failure = "${target.name}: ${ioe.message}"
            } catch (e: CancellationException) {
                // Cancellation is rethrown before the generic catch so the coroutine stops instead
                // of recording a failure.
                throw e
            } catch (e: Exception) {
                failure = "${target.name}: ${e.message ?: e.javaClass.simpleName}"
            }
        }
        // Export the text log into the same backup folder when enabled in settings.
        if (settingsRepository?.settings?.value?.textBackupExport == true) {
            // The export depends only on a folder URI being stored, not on Folder being a target;
            // its failures are logged but never change the outcome.
            settings.folderUri?.let { treeUri ->
                runCatching { exportTexts(treeUri) }
                    .onFailure { log("Text log export failed: ${it.message}") }
            }
        }
        store.recordRun(newFiles, failure, clock.millis())
        log(
            if (failure == null) "Backup finished: $newFiles file(s)"
            else "Backup ${if (retry) "will retry" else "failed"}: $failure ($newFiles done)",
        )
        // Retry outranks Failed: for example, a Folder error of IllegalStateException followed by
        // a Drive IOException gives Retry, with the Drive message stored.
        when {
            retry -> BackupOutcome.Retry
            failure != null -> BackupOutcome.Failed
            else -> BackupOutcome.Done
        }
    }

    /**
     * Write texts.csv and texts.json into the "Call Recorder Pro" folder of
     * the backup tree (the folder recordings go to).
     */
    private fun exportTexts(treeUri: String) {
        // Quietly skips the export when there is no text store or the tree cannot be opened.
        val texts = textStore?.all?.value ?: return
        val tree = DocumentFile.fromTreeUri(context, Uri.parse(treeUri)) ?: return
        val sink = DocumentFolderSink(context, appFolder(tree))
        sink.write("texts.csv", "text/csv", TextExport.toCsv(texts).toByteArray().inputStream())
        sink.write("texts.json", "application/json", TextExport.toJson(texts).toByteArray().inputStream())
        diagnostics.log(DiagnosticCategory.Texts, "Text log exported to backup folder (${texts.size} text(s))")
    }

    private fun toFolder(treeUri: String, pending: List<Recording>): Int {
        val tree = Uri.parse(treeUri)
        // The stored URI must exactly match a persisted grant that includes write permission.
        val permitted = context.contentResolver.persistedUriPermissions
            .any { it.uri == tree && it.isWritePermission }
        if (!permitted) {
            throw IllegalStateException(
                "Access to the backup folder was lost; choose it again (Backup or Permissions)",
            )
        }
        val doc = DocumentFile.fromTreeUri(context, tree)
            ?: throw IllegalStateException("Backup folder not available")
        if (!doc.canWrite()) {
            throw IllegalStateException("No write access to the backup folder; choose it again")
        }
        return copyAll(DocumentFolderSink(context, appFolder(doc)), pending, BackupTarget.Folder)
    }

    /** The "Call Recorder Pro" folder of the chosen tree (the tree itself when it is that folder), created when missing. */
    private fun appFolder(tree: DocumentFile): DocumentFile =
        if (tree.name == BackupPlanner.DRIVE_FOLDER_NAME) {
            tree
        } else {
            // A non-directory entry with that name is ignored and a directory is created instead;
            // if creation returns null, files go into the tree root.
            tree.findFile(BackupPlanner.DRIVE_FOLDER_NAME)?.takeIf { it.isDirectory }
                ?: tree.createDirectory(BackupPlanner.DRIVE_FOLDER_NAME)
                ?: tree
        }

    /** Copy [pending] into [sink], skipping files already present with the right size. */
    internal fun copyAll(sink: BackupSink, pending: List<Recording>, target: BackupTarget): Int {
        var copied = 0
        for (recording in pending) {
            val existingSize = sink.existingSize(recording.name)
            // A null size means the file is absent. A matching size counts as already copied: it
            // is marked done but not added to the count.
            if (existingSize != null && existingSize == recording.sizeBytes) {
                store.markDone(BackupPlanner.doneKey(target, recording))
                continue
            }
            (context.contentResolver.openInputStream(Uri.parse(recording.uri))
                ?: throw IOException("Cannot read ${recording.name}")).use { input ->
                sink.write(recording.name, recording.mimeType.ifBlank { "audio/*" }, input)
            }
            // Marked done only after the write has finished and the input stream is closed.
            store.markDone(BackupPlanner.doneKey(target, recording))
            log("Copied \"${recording.name}\" to ${target.name}")
            copied++
        }
        return copied
    }

    /**
     * NeedsUi and Error become IllegalStateException, so run reports them as Failed rather than
     * Retry.
     */
    private suspend fun token(): String = when (val outcome = DriveAuth.authorize(context)) {
        is DriveAuth.Outcome.Token -> outcome.accessToken
        is DriveAuth.Outcome.NeedsUi -> throw IllegalStateException(
            "Google Drive needs you to sign in again (Backup > Connect)",
        )
        is DriveAuth.Outcome.Error -> throw IllegalStateException(outcome.message)
    }

    private suspend fun toDrive(pending: List<Recording>): Int {
        var token = token()
        var copied = 0
        // The cached folder id is reused across passes, and ensureFolder is called only when
        // nothing is cached.
        val folderId = store.driveFolderId ?: drive.ensureFolder(token, BackupPlanner.DRIVE_FOLDER_NAME)
            .also { store.driveFolderId = it }
        for (recording in pending) {
            // A factory rather than a stream, so the retry after re-authorization can open a fresh
            // stream.
            val open: () -> InputStream = {
                context.contentResolver.openInputStream(Uri.parse(recording.uri))
                    ?: throw IOException("Cannot read ${recording.name}")
            }
            try {
                drive.upload(token, folderId, recording.name, recording.mimeType, recording.sizeBytes, open)
            } catch (unauthorized: DriveAuthException) {
                // Only one retry: a second DriveAuthException thrown here is not caught by the
                // sibling catch and propagates to run.
                token = token() // re-authorize and retry once
                drive.upload(token, folderId, recording.name, recording.mimeType, recording.sizeBytes, open)
            } catch (missing: DriveRequestException) {
                // Clearing the id makes the next pass call ensureFolder again; wrapping the error
                // in an IOException makes run report Retry.
                if (missing.code == 404) store.driveFolderId = null // folder gone; recreate next pass
                throw IOException(missing.message)
            }
            // Each upload is marked as soon as it succeeds, so a later failure in this loop does
            // not resend earlier files.
            store.markDone(BackupPlanner.doneKey(BackupTarget.DriveApi, recording))
            copied++
        }
        return copied
    }
}
