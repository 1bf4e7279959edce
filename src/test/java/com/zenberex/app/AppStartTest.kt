package com.zenberex.app

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.provider.CallLog
import android.telephony.TelephonyManager
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.zenberex.app.data.backup.BackupStore
import com.zenberex.app.data.calllog.AndroidCallLogRepository
import com.zenberex.app.data.diagnostics.DiagnosticsLog
import com.zenberex.app.data.repository.MediaStoreRecordingsRepository
import com.zenberex.app.data.repository.publishRecording
import com.zenberex.app.data.service.RecordingServiceDriver
import com.zenberex.app.data.settings.SharedPrefsSettingsRepository
import com.zenberex.app.domain.call.CallFileNameBuilder
import com.zenberex.app.domain.model.CallDirection
import com.zenberex.app.stubs.CallLogProviderStandIn
import com.zenberex.app.stubs.DocumentsProviderStandIn
import com.zenberex.app.stubs.MediaStoreStandIn
import java.io.File
import java.time.Clock
import java.time.LocalDateTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** What CallRecorderApp does when the process starts, and a call joined through to the backup. */
@RunWith(AndroidJUnit4::class)
class AppStartTest {
    private val app = ApplicationProvider.getApplicationContext<CallRecorderApp>()
    private val settings = SharedPrefsSettingsRepository(app)
    private val clock = Clock.systemDefaultZone()

    private fun repository() =
        MediaStoreRecordingsRepository(app, Dispatchers.Unconfined, AndroidCallLogRepository(app), DiagnosticsLog(app, clock), settings)

    private val phone = RecordingServiceDriver(app)

    @Test
    fun startCreatesTheChannelsAndLogsCrashes() {
        val channels = app.getSystemService(NotificationManager::class.java)
        assertNotNull(channels!!.getNotificationChannel("call_recording_active_v2"))

        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))

        val crash = DiagnosticsLog(app, clock).events.value.first()
        assertTrue(crash.message, crash.message.startsWith("CRASH on ") && crash.message.contains("IllegalStateException: boom"))
    }

    @Test
    fun startDeletesExpiredRecordings() {
        MediaStoreStandIn.register()
        val repository = repository()
        val now = LocalDateTime.now(clock)
        for (at in listOf(now.minusDays(30), now.minusDays(1))) runBlocking {
            repository.publishRecording(CallFileNameBuilder.build(CallDirection.Incoming, "555 0100", null, at, "m4a"), ByteArray(64))
        }
        settings.setAutoDeleteAfterDays(7)

        app.onCreate() // the process starting again over the library as it is now

        phone.waitFor("the expired recording to go") { runBlocking { repository.snapshot() }.size == 1 }
    }

    @Test
    fun recordedCallEndsUpInTheBackupFolder() {
        MediaStoreStandIn.register()
        Robolectric.setupContentProvider(CallLogProviderStandIn::class.java, CallLog.AUTHORITY)
        val documents = DocumentsProviderStandIn.register()
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_MEDIA_AUDIO)
        phone.toneMicrophone()
        settings.setAutoRecordEnabled(true)
        app.contentResolver.takePersistableUriPermission(documents.treeUri,
            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        BackupStore(app).apply { setFolder(documents.treeUri.toString()); setAutoBackup(true) }

        phone.phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, "+15550777")
        phone.waitFor("audio") { phone.reads.get() >= 12 }
        phone.phoneState(TelephonyManager.EXTRA_STATE_IDLE)

        val folder = File(documents.root, "Call Recorder Pro")
        phone.waitFor("the backup copy") { folder.list()?.any { it.startsWith("Outgoing +15550777_") } == true }
        val recording = runBlocking { repository().snapshot() }.single()
        assertEquals(recording.sizeBytes, File(folder, recording.name).length())
        phone.release()
    }
}
