package com.zenberex.app.data.repository

import android.Manifest
import android.app.Application
import android.content.ContentValues
import android.provider.CallLog
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zenberex.app.data.calllog.AndroidCallLogRepository
import com.zenberex.app.data.diagnostics.DiagnosticsLog
import com.zenberex.app.data.service.AutoDeleteRunner
import com.zenberex.app.data.settings.SharedPrefsSettingsRepository
import com.zenberex.app.domain.call.CallFileNameBuilder
import com.zenberex.app.domain.model.CallDirection
import com.zenberex.app.domain.model.MutationResult
import com.zenberex.app.domain.model.Recording
import com.zenberex.app.domain.model.RecordingSource
import com.zenberex.app.domain.usecase.SelectExpiredRecordingsUseCase
import com.zenberex.app.stubs.CallLogProviderStandIn
import com.zenberex.app.stubs.MediaStoreStandIn
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Clock
import java.time.LocalDateTime
import java.time.ZoneId

@RunWith(AndroidJUnit4::class)
class MediaStoreRecordingsRepositoryTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val clock = Clock.systemDefaultZone()
    private lateinit var media: MediaStoreStandIn
    private lateinit var settings: SharedPrefsSettingsRepository
    private lateinit var repository: MediaStoreRecordingsRepository

    @Before
    fun setUp() {
        media = MediaStoreStandIn.register()
        Robolectric.setupContentProvider(CallLogProviderStandIn::class.java, CallLog.AUTHORITY)
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_MEDIA_AUDIO)
        settings = SharedPrefsSettingsRepository(app)
        repository = MediaStoreRecordingsRepository(app, Dispatchers.IO, AndroidCallLogRepository(app), DiagnosticsLog(app, clock), settings)
    }

    private fun record(number: String, at: LocalDateTime): Recording = runBlocking {
        repository.publishRecording(CallFileNameBuilder.build(CallDirection.Unknown, number, null, at, "m4a"), ByteArray(2048) { it.toByte() })
    }

    private fun millis(at: LocalDateTime) = at.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    @Test
    fun publishedRecordingIsListedWithCallLogDetailsRenamedAndDeleted() = runBlocking {
        val at = LocalDateTime.now(clock).withNano(0).minusMinutes(10)
        app.contentResolver.insert(CallLog.Calls.CONTENT_URI, ContentValues().apply {
            put(CallLog.Calls.NUMBER, "+4915112345678"); put(CallLog.Calls.CACHED_NAME, "Alice")
            put(CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE); put(CallLog.Calls.DATE, millis(at)); put(CallLog.Calls.DURATION, 60)
        })
        val published = record("+4915112345678", at)
        assertEquals(2048L, published.sizeBytes)

        val listed = repository.snapshot().single()
        assertEquals(RecordingSource.App, listed.source)
        assertEquals(CallDirection.Incoming, listed.direction)
        assertEquals("Alice", listed.contactName)
        assertEquals("+4915112345678", listed.phoneNumber)
        assertEquals(millis(at), listed.callStartedAtMillis)

        assertEquals(MutationResult.Success, repository.rename(listed, "Renamed.m4a"))
        assertEquals("Renamed.m4a", repository.snapshot().single().name)
        assertEquals(MutationResult.Success, repository.delete(repository.snapshot().single()))
        assertTrue(repository.snapshot().isEmpty())
    }

    @Test
    fun samsungRecordingsAreFoundCountedAndNeedConsentToDelete() = runBlocking {
        val now = System.currentTimeMillis() / 1000
        media.addAudio("Recordings/Call/", "Call recording Bob_240131_154501.m4a", ByteArray(10), SAMSUNG, now)
        media.addAudio("Music/", "song.mp3", ByteArray(10), SAMSUNG, now)
        val own = record("0151 222 333", LocalDateTime.now(clock).withNano(0))

        repository.rescanSamsung()
        val scan = repository.samsungScan.value
        assertEquals(1, scan.totalFound)
        assertEquals(mapOf("known call folder" to 1), scan.foundByMatch)
        val samsung = repository.snapshot().single { it.source == RecordingSource.Samsung }
        assertEquals("Bob", samsung.contactName)

        val result = repository.deleteMany(listOf(own, samsung))
        assertTrue(result is MutationResult.RequiresConsent)
        assertEquals(listOf(samsung.uri), repository.snapshot().map { it.uri })
    }

    @Test
    fun autoDeleteRemovesOnlyExpiredUnstarredAppRecordings() = runBlocking {
        val now = LocalDateTime.now(clock).withNano(0)
        record("111 222 333", now.minusDays(30))
        val starredOld = record("444 555 666", now.minusDays(30))
        val recent = record("777 888 999", now.minusDays(1))
        settings.setStarred(starredOld.uri, true)
        settings.setAutoDeleteAfterDays(7)

        AutoDeleteRunner(repository, settings, SelectExpiredRecordingsUseCase(), clock).run()

        assertEquals(setOf(starredOld.uri, recent.uri), repository.snapshot().map { it.uri }.toSet())
    }

    private companion object {
        const val SAMSUNG = "com.samsung.android.app.soundrecorder"
    }
}
