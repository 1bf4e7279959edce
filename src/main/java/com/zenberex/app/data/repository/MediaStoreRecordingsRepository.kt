package com.zenberex.app.data.repository

import android.app.RecoverableSecurityException
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.MediaStore
import androidx.documentfile.provider.DocumentFile
import com.zenberex.app.data.diagnostics.DiagnosticCategory
import com.zenberex.app.data.diagnostics.DiagnosticsLog
import com.zenberex.app.data.setup.audioReadPermission
import com.zenberex.app.data.setup.isGranted
import com.zenberex.app.domain.call.CallFileNameParser
import com.zenberex.app.domain.call.CallLogMatcher
import com.zenberex.app.domain.call.CallRecordingFolders
import com.zenberex.app.domain.call.SamsungDiscovery
import com.zenberex.app.domain.model.AudioConfig
import com.zenberex.app.domain.model.CallDirection
import com.zenberex.app.domain.model.MutationResult
import com.zenberex.app.domain.model.Recording
import com.zenberex.app.domain.model.RecordingSource
import com.zenberex.app.domain.model.SamsungScanInfo
import com.zenberex.app.domain.recorder.RecordingDestination
import com.zenberex.app.domain.repository.CallLogRepository
import com.zenberex.app.domain.repository.RecordingsRepository
import com.zenberex.app.domain.settings.SettingsRepository
import dagger.hilt.android.qualifiers.ApplicationContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.io.File
import java.time.ZoneId
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton

/**
 * The recordings library over MediaStore: the app's own recordings in its Recordings folder,
 * plus the phone's (Samsung) call recordings found by [SamsungDiscovery] or in a folder the
 * user chose. Each list is enriched from the file name ([CallFileNameParser]) and the call
 * log ([CallLogMatcher]). All work runs on [io]; the files beside this one hold the
 * refresh, publish, rename and delete paths.
 */
@Singleton
class MediaStoreRecordingsRepository @Inject constructor(
    @ApplicationContext internal val context: Context,
    private val io: CoroutineDispatcher,
    private val callLog: CallLogRepository,
    internal val diagnostics: DiagnosticsLog,
    internal val settings: SettingsRepository,
) : RecordingsRepository {

    internal val resolver: ContentResolver = context.contentResolver

    /** Uris of pending rows a recorder is still writing; orphan recovery leaves them alone. */
    internal val activeDestinations: MutableSet<String> = ConcurrentHashMap.newKeySet()

    private val _recordings = MutableStateFlow<List<Recording>>(emptyList())
    internal val recordings: StateFlow<List<Recording>> = _recordings.asStateFlow()

    internal val _samsungScan = MutableStateFlow(SamsungScanInfo())
    override val samsungScan: StateFlow<SamsungScanInfo> = _samsungScan.asStateFlow()

    /** The last Samsung line logged, so an unchanged result is not logged again. */
    internal var lastSamsungSummary: String? = null

    private val refreshLock = Mutex()

    private val collection: Uri
        get() = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)

    override fun observeRecordings(): Flow<List<Recording>> = channelFlow {
        val changes = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
        val observer = ChangeObserver(changes, Handler(Looper.getMainLooper()))
        resolver.registerContentObserver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, true, observer)
        launch { observeChanges(changes, this@MediaStoreRecordingsRepository) }
        launch { refreshRecordings(this@MediaStoreRecordingsRepository) }
        launch { forwardRecordings(this@MediaStoreRecordingsRepository) }
        awaitClose { resolver.unregisterContentObserver(observer) }
    }

    override suspend fun createDestination(displayName: String): RecordingDestination = withContext(io) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
                put(MediaStore.MediaColumns.MIME_TYPE, AudioConfig.MIME_TYPE)
                put(MediaStore.MediaColumns.RELATIVE_PATH, APP_FOLDER)
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
            val uri = requireNotNull(resolver.insert(collection, values)) { "MediaStore refused $displayName" }
            val pfd = try {
                requireNotNull(resolver.openFileDescriptor(uri, "w")) { "No descriptor for $uri" }
            } catch (e: Exception) {
                resolver.delete(uri, null, null)
                throw e
            }
            activeDestinations += uri.toString()
            MediaStoreDestination(uri, displayName, pfd)
        } else {
            val dir = appFilesDir().apply { mkdirs() }
            val temp = File(dir, ".$displayName.part")
            val pfd = ParcelFileDescriptor.open(
                temp,
                ParcelFileDescriptor.MODE_CREATE or ParcelFileDescriptor.MODE_TRUNCATE or ParcelFileDescriptor.MODE_WRITE_ONLY,
            )
            FileDestination(temp, File(dir, displayName), pfd)
        }
    }

    override suspend fun publish(destination: RecordingDestination, finalName: String?): Result<Recording> =
        withContext(io) { publishRecording(destination, finalName ?: destination.displayName) }
            .onSuccess { refresh() }

    override suspend fun discard(destination: RecordingDestination) =
        withContext(io) { discardDestination(destination, this@MediaStoreRecordingsRepository) }

    override suspend fun refresh() = load(scan = false)

    override suspend fun rescanSamsung() = load(scan = true)

    override suspend fun snapshot(): List<Recording> {
        refresh()
        return recordings.value
    }

    private suspend fun load(scan: Boolean) = withContext(io) {
        refreshLock.withLock { _recordings.value = refreshRecordingsList(scan) }
    }

    override suspend fun delete(recording: Recording): MutationResult =
        withContext(io) { deleteRecording(recording, this@MediaStoreRecordingsRepository) }
            .also { if (it is MutationResult.Success) refresh() }

    override suspend fun rename(recording: Recording, newName: String): MutationResult =
        withContext(io) { renameRecording(recording, newName) }
            .also { if (it is MutationResult.Success) refresh() }

    /** Deletes what it may; the rows that need the user's consent go into one system request. */
    override suspend fun deleteMany(recordings: List<Recording>): MutationResult {
        val needConsent = mutableListOf<Uri>()
        val failure = withContext(io) { deleteManyRecordings(recordings, this@MediaStoreRecordingsRepository, needConsent) }
        refresh()
        if (needConsent.isNotEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val request = MediaStore.createDeleteRequest(resolver, needConsent)
            return MutationResult.RequiresConsent(IntentSenderConsentRequest(request.intentSender, retryAfterGrant = false))
        }
        return failure ?: MutationResult.Success
    }

    // ---- refresh helpers (MediaStoreRecordingsRepositoryRefreshList.kt) -------------------------

    internal fun requestMediaScan() {
        val root = Environment.getExternalStorageDirectory()
        val folders = listOf("Recordings/Call", "Call", "Sounds/CallRecord", "Music/Recordings/Call Recordings")
        MediaScannerConnection.scanFile(context, folders.map { File(root, it).path }.toTypedArray(), null, null)
    }

    /** Rows a recorder left pending when the process died: kept when they hold audio, else removed. */
    internal fun recoverOrphanedRecordings() {
        val args = Bundle().apply {
            putString(ContentResolver.QUERY_ARG_SQL_SELECTION, "${MediaStore.MediaColumns.RELATIVE_PATH} = ? AND ${MediaStore.MediaColumns.IS_PENDING} = 1")
            putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, arrayOf(APP_FOLDER))
            putInt(MediaStore.QUERY_ARG_MATCH_PENDING, MediaStore.MATCH_INCLUDE)
        }
        val orphans = resolver.query(collection, arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.SIZE), args, null)
            ?.use { c -> buildList { while (c.moveToNext()) add(ContentUris.withAppendedId(collection, c.getLong(0)) to c.getLong(1)) } }
            .orEmpty()
        for ((uri, size) in orphans) {
            if (uri.toString() in activeDestinations) continue
            if (size > 0) {
                resolver.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
                diagnostics.log(DiagnosticCategory.Recorder, "Recovered an unfinished recording ($uri)")
            } else {
                resolver.delete(uri, null, null)
            }
        }
    }

    internal fun queryAppMediaStore(): List<Recording> =
        queryAudio("${MediaStore.MediaColumns.RELATIVE_PATH} = ?", arrayOf(APP_FOLDER)) { it.toRecording(RecordingSource.App) }

    internal fun queryAppFiles(): List<Recording> =
        appFilesDir().listFiles { f -> !f.name.startsWith(".") && CallRecordingFolders.isAudioFileName(f.name) }
            .orEmpty()
            .sortedWith(LastModifiedDescending())
            .map { it.toRecording() }

    internal fun canReadSharedAudio(): Boolean = context.isGranted(audioReadPermission)

    /** Every shared audio file outside the app's folder that [SamsungDiscovery] takes for a call recording. */
    internal fun querySamsung(): List<Recording> {
        val found = mutableListOf<Recording>()
        val byMatch = mutableMapOf<String, Int>()
        val folders = mutableListOf<Pair<String, Long>>()
        queryAudio("${MediaStore.MediaColumns.RELATIVE_PATH} IS NULL OR ${MediaStore.MediaColumns.RELATIVE_PATH} != ?", arrayOf(APP_FOLDER)) { c ->
            val name = c.string(MediaStore.MediaColumns.DISPLAY_NAME).orEmpty()
            val relativePath = c.string(MediaStore.MediaColumns.RELATIVE_PATH)
            val data = c.string(MediaStore.MediaColumns.DATA)
            val dateAdded = c.long(MediaStore.MediaColumns.DATE_ADDED) * 1000
            (relativePath ?: data?.let(CallRecordingFolders::parentOf))?.let { folders += it to dateAdded }
            SamsungDiscovery.match(relativePath, data, name, EXCLUDED_SEGMENTS)?.let { match ->
                byMatch.merge(match.label, 1, Int::plus)
                found += c.toRecording(RecordingSource.Samsung)
            }
        }
        val chosen = settings.settings.value.samsungFolderUri?.let(::queryChosenFolder)
        val all = found + chosen?.recordings.orEmpty()
        _samsungScan.value = SamsungScanInfo(
            scanned = true,
            permissionGranted = true,
            totalFound = all.size,
            foundByMatch = byMatch + (chosen?.takeIf { it.recordings.isNotEmpty() }?.let { mapOf("chosen folder" to it.recordings.size) } ?: emptyMap()),
            recentFolders = SamsungDiscovery.recentFolders(folders, System.currentTimeMillis()),
            chosenFolder = chosen?.folderName,
            chosenFolderError = chosen?.error,
        )
        logSamsungOnChange("Samsung scan: ${all.size} found${byMatch.entries.joinToString(prefix = " (", postfix = ")") { "${it.key}: ${it.value}" }.takeIf { byMatch.isNotEmpty() }.orEmpty()}")
        return all
    }

    internal fun logSamsungOnChange(message: String) {
        if (message == lastSamsungSummary) return
        lastSamsungSummary = message
        diagnostics.log(DiagnosticCategory.Samsung, message)
    }

    /** The audio files in the folder the user chose (a document tree), or why they can't be read. */
    internal fun queryChosenFolder(treeUri: String): ChosenFolderScan {
        val tree = DocumentFile.fromTreeUri(context, Uri.parse(treeUri))
        if (tree == null || !tree.canRead()) return ChosenFolderScan(emptyList(), null, "Folder access lost: choose the folder again")
        val recordings = tree.listFiles()
            .filter { it.isFile && CallRecordingFolders.isAudioFileName(it.name.orEmpty()) }
            .map { f ->
                val name = f.name.orEmpty()
                Recording(
                    id = -(f.uri.toString().hashCode().toLong() and 0x7fffffff) - 1,
                    uri = f.uri.toString(),
                    name = name,
                    title = name.substringBeforeLast('.'),
                    sizeBytes = f.length(),
                    mimeType = f.type ?: AudioConfig.MIME_TYPE,
                    durationMs = 0L,
                    callStartedAtMillis = f.lastModified(),
                    dateAddedMillis = f.lastModified(),
                    source = RecordingSource.Samsung,
                )
            }
        return ChosenFolderScan(recordings, tree.name, null)
    }

    /** Direction, number and name from the file name and the call log; stars from the settings. */
    internal suspend fun List<Recording>.enrich(): List<Recording> {
        if (isEmpty()) return this
        val zone = ZoneId.systemDefault()
        val parsed = map { r ->
            val p = CallFileNameParser.parse(r.name)
            val start = p.startedAt?.atZone(zone)?.toInstant()?.toEpochMilli() ?: r.callStartedAtMillis
            r.copy(callStartedAtMillis = start, direction = p.direction, phoneNumber = p.number, contactName = p.name)
        }
        val from = parsed.minOf { it.callStartedAtMillis } - CallLogMatcher.TOLERANCE_MS
        val to = parsed.maxOf { it.callStartedAtMillis } + CallLogMatcher.TOLERANCE_MS
        val entries = callLog.entriesBetween(from - DAY_MS, to)
        val starred = settings.settings.value.starredUris
        return parsed.map { r ->
            val entry = CallLogMatcher.match(entries, r.callStartedAtMillis, r.phoneNumber, r.contactName)
            r.copy(
                direction = if (r.direction == CallDirection.Unknown) entry?.direction ?: r.direction else r.direction,
                phoneNumber = r.phoneNumber ?: entry?.number,
                contactName = r.contactName ?: entry?.cachedName,
                starred = r.uri in starred,
            )
        }.sortedWith(callStartedDescending)
    }

    // ---- publish, rename and delete helpers -------------------------------------------------------

    internal fun publishMediaStore(d: MediaStoreDestination, finalName: String): Recording {
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, finalName)
            put(MediaStore.MediaColumns.IS_PENDING, 0)
        }
        resolver.update(d.uri, values, null, null)
        activeDestinations.remove(d.uri.toString())
        val id = ContentUris.parseId(d.uri)
        return queryAudio("${MediaStore.MediaColumns._ID} = ?", arrayOf(id.toString())) { it.toRecording(RecordingSource.App) }
            .firstOrNull() ?: error("Published recording $finalName not found")
    }

    internal fun publishFile(d: FileDestination, finalName: String): Recording {
        val target = File(d.finalFile.parentFile, finalName)
        check(d.tempFile.renameTo(target)) { "Could not rename ${d.tempFile.name} to $finalName" }
        return target.toRecording()
    }

    internal fun renameFile(uri: Uri, newName: String): MutationResult {
        val file = File(requireNotNull(uri.path))
        return if (file.renameTo(File(file.parentFile, newName))) MutationResult.Success
        else MutationResult.Failure("Could not rename ${file.name}")
    }

    internal fun renameDocument(uri: Uri, newName: String): MutationResult =
        try {
            if (DocumentsContract.renameDocument(resolver, uri, newName) != null) MutationResult.Success
            else MutationResult.Failure("Could not rename $newName")
        } catch (e: Exception) {
            MutationResult.Failure("Could not rename: ${e.message}")
        }

    internal fun renameMediaStore(uri: Uri, newName: String): MutationResult =
        try {
            val values = ContentValues().apply { put(MediaStore.MediaColumns.DISPLAY_NAME, newName) }
            if (resolver.update(uri, values, null, null) > 0) MutationResult.Success
            else MutationResult.Failure("Recording not found")
        } catch (e: SecurityException) {
            consentOrFailure(e, uri, deleting = false)
        }

    internal fun deleteDocument(uri: Uri): MutationResult =
        try {
            if (DocumentsContract.deleteDocument(resolver, uri)) MutationResult.Success
            else MutationResult.Failure("Could not delete the file")
        } catch (e: Exception) {
            MutationResult.Failure("Could not delete: ${e.message}")
        }

    internal fun deleteMediaStore(uri: Uri): MutationResult =
        try {
            resolver.delete(uri, null, null)
            MutationResult.Success
        } catch (e: SecurityException) {
            consentOrFailure(e, uri, deleting = true)
        }

    /**
     * A change to another app's file needs the user's consent: a system request that, for a
     * delete, does the deletion itself; a rename is tried again once granted.
     */
    internal fun consentOrFailure(e: SecurityException, uri: Uri, deleting: Boolean): MutationResult = when {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> {
            val request = if (deleting) MediaStore.createDeleteRequest(resolver, listOf(uri))
            else MediaStore.createWriteRequest(resolver, listOf(uri))
            MutationResult.RequiresConsent(IntentSenderConsentRequest(request.intentSender, retryAfterGrant = !deleting))
        }
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && e is RecoverableSecurityException ->
            MutationResult.RequiresConsent(IntentSenderConsentRequest(e.userAction.actionIntent.intentSender, retryAfterGrant = true))
        else -> MutationResult.Failure(e.message ?: "Permission denied")
    }

    // ---- rows ------------------------------------------------------------------------------------

    private fun <T> queryAudio(selection: String, args: Array<String>, row: (Cursor) -> T?): List<T> =
        resolver.query(collection, PROJECTION, selection, args, "${MediaStore.MediaColumns.DATE_ADDED} DESC")
            ?.use { c -> buildList { while (c.moveToNext()) row(c)?.let(::add) } }
            .orEmpty()

    private fun Cursor.toRecording(source: RecordingSource): Recording {
        val id = long(MediaStore.MediaColumns._ID)
        val name = string(MediaStore.MediaColumns.DISPLAY_NAME).orEmpty()
        val added = long(MediaStore.MediaColumns.DATE_ADDED) * 1000
        return Recording(
            id = id,
            uri = ContentUris.withAppendedId(collection, id).toString(),
            name = name,
            title = name.substringBeforeLast('.'),
            sizeBytes = long(MediaStore.MediaColumns.SIZE),
            mimeType = string(MediaStore.MediaColumns.MIME_TYPE) ?: AudioConfig.MIME_TYPE,
            durationMs = long(MediaStore.MediaColumns.DURATION),
            callStartedAtMillis = added,
            dateAddedMillis = added,
            source = source,
        )
    }

    private fun File.toRecording() = Recording(
        id = path.hashCode().toLong(),
        uri = Uri.fromFile(this).toString(),
        name = name,
        title = name.substringBeforeLast('.'),
        sizeBytes = length(),
        mimeType = AudioConfig.MIME_TYPE,
        durationMs = 0L,
        callStartedAtMillis = lastModified(),
        dateAddedMillis = lastModified(),
    )

    private fun Cursor.string(column: String): String? =
        getColumnIndex(column).takeIf { it >= 0 && !isNull(it) }?.let(::getString)

    private fun Cursor.long(column: String): Long =
        getColumnIndex(column).takeIf { it >= 0 && !isNull(it) }?.let(::getLong) ?: 0L

    private fun appFilesDir(): File = File(context.getExternalFilesDir(Environment.DIRECTORY_MUSIC), FOLDER_NAME)

    /** What [queryChosenFolder] found. */
    internal class ChosenFolderScan(val recordings: List<Recording>, val folderName: String?, val error: String?)

    companion object {
        private const val FOLDER_NAME = "Call Recorder Pro"
        private const val DAY_MS = 24L * 60 * 60 * 1000

        /** MediaStore RELATIVE_PATH of the app's own recordings. */
        val APP_FOLDER: String =
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Environment.DIRECTORY_RECORDINGS else Environment.DIRECTORY_MUSIC) +
                "/$FOLDER_NAME/"

        private val EXCLUDED_SEGMENTS = setOf(FOLDER_NAME)

        private val PROJECTION = arrayOf(
            MediaStore.MediaColumns._ID,
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.SIZE,
            MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.MediaColumns.DURATION,
            MediaStore.MediaColumns.DATE_ADDED,
            MediaStore.MediaColumns.RELATIVE_PATH,
            MediaStore.MediaColumns.DATA,
        )
    }
}
