package com.zenberex.app

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.media.AudioRecord
import android.os.Looper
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
import com.zenberex.app.data.service.CallRecordingService
import com.zenberex.app.data.settings.SharedPrefsSettingsRepository
import com.zenberex.app.domain.call.CallFileNameBuilder
import com.zenberex.app.domain.model.CallDirection
import com.zenberex.app.stubs.CallLogProviderStandIn
import com.zenberex.app.stubs.DocumentsProviderStandIn
import com.zenberex.app.stubs.MediaStoreStandIn
import java.io.File
import java.io.FileOutputStream
import java.time.Clock
import java.time.LocalDateTime
import kotlin.math.sin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

/** What CallRecorderApp does when the process starts, and a call joined through to the backup. */
@RunWith(AndroidJUnit4::class)
class AppStartTest {
    private val app = ApplicationProvider.getApplicationContext<CallRecorderApp>()
    private val settings = SharedPrefsSettingsRepository(app)
    private val clock = Clock.systemDefaultZone()

    private fun repository() =
        MediaStoreRecordingsRepository(app, Dispatchers.Unconfined, AndroidCallLogRepository(app), DiagnosticsLog(app, clock), settings)

    private fun waitFor(what: String, condition: () -> Boolean) {
        repeat(250) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        fail("timed out waiting for $what\n${DiagnosticsLog(app, clock).dump()}")
    }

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
            val destination = repository.createDestination(CallFileNameBuilder.build(CallDirection.Incoming, "555 0100", null, at, "m4a"))
            FileOutputStream(destination.fileDescriptor()).write(ByteArray(64))
            repository.publish(destination).getOrThrow()
        }
        settings.setAutoDeleteAfterDays(7)

        app.onCreate() // the process starting again over the library as it is now

        waitFor("the expired recording to go") { runBlocking { repository.snapshot() }.size == 1 }
    }

    @Test
    fun recordedCallEndsUpInTheBackupFolder() {
        MediaStoreStandIn.register()
        Robolectric.setupContentProvider(CallLogProviderStandIn::class.java, CallLog.AUTHORITY)
        val documents = DocumentsProviderStandIn.register()
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_MEDIA_AUDIO)
        var reads = 0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                Thread.sleep(2)
                reads++
                for (i in 0 until size) data[offset + i] = (8000 * sin(i * 0.0626)).toInt().toShort()
                return size
            }
        })
        settings.setAutoRecordEnabled(true)
        app.contentResolver.takePersistableUriPermission(documents.treeUri,
            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        BackupStore(app).apply { setFolder(documents.treeUri.toString()); setAutoBackup(true) }

        var service: org.robolectric.android.controller.ServiceController<CallRecordingService>? = null
        var startId = 0
        fun phoneState(state: String, number: String? = null) {
            app.sendBroadcast(Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number))
            shadowOf(Looper.getMainLooper()).idle()
            while (true) {
                val intent = shadowOf(app).nextStartedService ?: break
                val controller = service ?: Robolectric.buildService(CallRecordingService::class.java, intent).create().also { service = it }
                controller.withIntent(intent).startCommand(0, ++startId)
            }
        }
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, "+15550777")
        waitFor("audio") { reads >= 12 }
        phoneState(TelephonyManager.EXTRA_STATE_IDLE)

        val folder = File(documents.root, "Call Recorder Pro")
        waitFor("the backup copy") { folder.list()?.any { it.startsWith("Outgoing +15550777_") } == true }
        val recording = runBlocking { repository().snapshot() }.single()
        assertEquals(recording.sizeBytes, File(folder, recording.name).length())
        service?.destroy()
        ShadowAudioRecord.clearSource()
    }
}
