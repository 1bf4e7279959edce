package com.zenberex.app.data.backup

import android.Manifest
import android.content.Intent
import android.net.Uri
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.Configuration
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkManagerInitializer
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.zenberex.app.CallRecorderApp
import com.zenberex.app.data.calllog.AndroidCallLogRepository
import com.zenberex.app.data.diagnostics.DiagnosticsLog
import com.zenberex.app.data.repository.MediaStoreRecordingsRepository
import com.zenberex.app.data.repository.publishRecording
import com.zenberex.app.data.settings.SharedPrefsSettingsRepository
import com.zenberex.app.data.texts.TextLogStore
import com.zenberex.app.domain.model.Recording
import com.zenberex.app.domain.texts.IncomingText
import com.zenberex.app.stubs.DocumentsProviderStandIn
import com.zenberex.app.stubs.DriveServerStandIn
import com.zenberex.app.stubs.MediaStoreStandIn
import com.zenberex.app.stubs.SignInStandIn
import dagger.hilt.android.EntryPointAccessors
import java.io.File
import java.time.Clock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Backups through the app's own BackupRunner (CallRecorderApp's Hilt graph, through
 * BackupEntryPoint), whose DriveClient the property `zenberex.drive.url` points at the Drive
 * stand-in. The runner, with the app's BackupStore, comes at the first run and reads the backup
 * settings written before it; the status is read afresh from the same preferences.
 */
@RunWith(AndroidJUnit4::class)
class BackupTest {
    private val app: CallRecorderApp = ApplicationProvider.getApplicationContext()
    private val server = DriveServerStandIn()
    private lateinit var documents: DocumentsProviderStandIn
    private lateinit var repository: MediaStoreRecordingsRepository
    private lateinit var settings: SharedPrefsSettingsRepository
    private lateinit var texts: TextLogStore
    private lateinit var store: BackupStore
    private val runner by lazy { EntryPointAccessors.fromApplication(app, BackupEntryPoint::class.java).runner() }
    private val status get() = BackupStore(app).status.value

    private val appFolder get() = File(documents.root, "Call Recorder Pro")

    @Before
    fun setUp() {
        System.setProperty("zenberex.drive.url", server.baseUrl)
        MediaStoreStandIn.register()
        documents = DocumentsProviderStandIn.register()
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO)
        val log = DiagnosticsLog(app, Clock.systemDefaultZone())
        settings = SharedPrefsSettingsRepository(app)
        repository = MediaStoreRecordingsRepository(app, Dispatchers.IO, AndroidCallLogRepository(app), log, settings)
        texts = TextLogStore(app)
        store = BackupStore(app)
    }

    @After
    fun tearDown() {
        server.close()
        DriveAuth.authorizer = null
        System.clearProperty("zenberex.drive.url")
    }

    private fun record(name: String, size: Int): Recording = runBlocking {
        repository.publishRecording(name, ByteArray(size) { (it % 7 + 1).toByte() })
    }

    private fun bytes(recording: Recording) = app.contentResolver.openInputStream(Uri.parse(recording.uri))!!.use { it.readBytes() }

    /** What BackupViewModel does with the folder picker's answer. */
    private fun chooseFolder() {
        val flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        app.contentResolver.takePersistableUriPermission(documents.treeUri, flags)
        store.setFolder(documents.treeUri.toString())
    }

    private fun run() = runBlocking { runner.run("test") }

    @Test
    fun folderGetsEachRecordingOnceAndTheTextLogWhenAsked() {
        chooseFolder()
        settings.setTextBackupExport(true)
        texts.addAll(listOf(IncomingText("t1", "+15550001", "Ada", "See you at five", 1_000L)))
        // Nothing to copy yet: the text log still goes into the app's folder, not the tree's root.
        assertEquals(BackupOutcome.Done, run())
        assertEquals(setOf("texts.csv", "texts.json"), appFolder.list()!!.toSet())
        assertTrue(File(appFolder, "texts.csv").readText().contains("See you at five"))
        assertTrue(File(appFolder, "texts.json").readText().contains("See you at five"))

        val first = record("first.m4a", 2048)
        record("second.m4a", 1024)
        File(appFolder, "second.m4a").writeBytes(ByteArray(1024)) // already there with the same size: kept
        assertEquals(BackupOutcome.Done, run())
        assertArrayEquals(bytes(first), File(appFolder, "first.m4a").readBytes())
        assertArrayEquals(ByteArray(1024), File(appFolder, "second.m4a").readBytes())
        with(status) {
            assertEquals(1, lastUploaded)
            assertEquals(2, backedUpTotal)
            assertNull(lastError)
            assertTrue(lastRunMillis > 0)
        }

        settings.setTextBackupExport(false)
        File(appFolder, "texts.json").delete()
        assertEquals(BackupOutcome.Done, run())
        assertEquals(0, status.lastUploaded)
        assertEquals(setOf("first.m4a", "second.m4a", "texts.csv"), appFolder.list()!!.toSet())
    }

    @Test
    fun folderWhosePermissionIsGoneFailsWithAMessage() {
        store.setFolder(documents.treeUri.toString()) // chosen once, but the grant is gone
        record("call.m4a", 512)
        assertEquals(BackupOutcome.Failed, run())
        assertTrue(status.lastError!!.contains("Access to the backup folder was lost"))
        assertEquals(0, status.backedUpTotal)
        assertFalse(appFolder.exists())
    }

    @Test
    fun driveUploadsIntoItsFolderReauthorisesOnceAndForgetsAFolderThatIsGone() {
        assertFalse(DriveAuth.configured) // no Drive client in this build
        assertTrue(runBlocking { DriveAuth.authorize(app) } is DriveAuth.Outcome.Error)
        val signIn = SignInStandIn.install()
        assertTrue(runBlocking { DriveAuth.authorize(app) } is DriveAuth.Outcome.NeedsUi) // nothing granted yet
        signIn.grant("token-1")
        server.accepted += "token-1"
        store.setDriveAccount("ada@example.com")
        val first = record("first.m4a", 4096)
        assertEquals(BackupOutcome.Done, run())
        val folder = store.driveFolderId!!
        assertArrayEquals(bytes(first), server.files(folder).single().bytes)

        // Drive now refuses token-1, which sign-in hands out once more before token-2.
        server.accepted.clear()
        server.accepted += "token-2"
        signIn.grant("token-2")
        record("second.m4a", 1024)
        val asked = signIn.requests
        assertEquals(BackupOutcome.Done, run())
        assertEquals(2, signIn.requests - asked)
        assertEquals(listOf("first.m4a", "second.m4a"), server.files(folder).map { it.name })

        // The folder was deleted on Drive: the upload gets 404, the run retries later without it.
        server.remove(folder)
        record("third.m4a", 512)
        assertEquals(BackupOutcome.Retry, run())
        assertNull(store.driveFolderId)
        assertTrue(status.lastError!!.contains("404"))
        assertEquals(BackupOutcome.Done, run())
        assertEquals(listOf("third.m4a"), server.files(store.driveFolderId!!).map { it.name })
    }

    @Test
    fun workManagerIsInitialisedByTheAppManifest() {
        // Robolectric doesn't start manifest providers: start androidx.startup's as the system would.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
        assertTrue(AppInitializer.getInstance(app).isEagerlyInitialized(WorkManagerInitializer::class.java))
    }

    @Test
    fun schedulerRunsTheBackupThroughWorkManager() = runBlocking {
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        val work = WorkManager.getInstance(app)
        val scheduler = BackupScheduler(app, store)
        chooseFolder()
        SignInStandIn.install().grant("token")
        server.accepted += "token"
        store.setDriveAccount("ada@example.com")
        record("call.m4a", 1024)

        scheduler.afterCall() // auto-backup is off
        assertEquals(BackupWorkState.Idle, scheduler.state().first())
        store.setAutoBackup(true)
        scheduler.afterCall() // Drive on Wi-Fi only: waits for an unmetered network
        assertEquals(BackupWorkState.Waiting, scheduler.state().first())
        val request = work.getWorkInfosForUniqueWork("recordings-backup").get().single()
        assertEquals(NetworkType.UNMETERED, request.constraints.requiredNetworkType)

        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(request.id)
        withTimeout(10_000) { scheduler.state().first { it == BackupWorkState.Idle } }
        assertEquals(WorkInfo.State.SUCCEEDED, work.getWorkInfoById(request.id).get()!!.state)
        assertTrue(File(appFolder, "call.m4a").exists())
        assertEquals(listOf("call.m4a"), server.files(store.driveFolderId!!).map { it.name })
        assertEquals(2, status.lastUploaded)
    }
}
