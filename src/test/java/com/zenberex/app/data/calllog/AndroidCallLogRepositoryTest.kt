package com.zenberex.app.data.calllog

import android.Manifest
import android.app.Application
import android.content.ContentValues
import android.provider.CallLog
import android.provider.ContactsContract
import android.provider.ContactsContract.PhoneLookup
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zenberex.app.domain.call.CallLogEntry
import com.zenberex.app.domain.model.CallDirection
import com.zenberex.app.stubs.CallLogProviderStandIn
import com.zenberex.app.stubs.ContactsProviderStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class AndroidCallLogRepositoryTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val repo = AndroidCallLogRepository(app)
    private val permissions = arrayOf(Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS)

    @Before
    fun setUp() {
        Robolectric.setupContentProvider(CallLogProviderStandIn::class.java, CallLog.AUTHORITY)
        Robolectric.setupContentProvider(ContactsProviderStandIn::class.java, ContactsContract.AUTHORITY)
        call("+15550001", CallLog.Calls.OUTGOING_TYPE, 1_000, 30)
        call("+15550002", CallLog.Calls.REJECTED_TYPE, 5_000, 0)
        call("+15550003", CallLog.Calls.INCOMING_TYPE, 3_000, 12)
        app.contentResolver.insert(PhoneLookup.CONTENT_FILTER_URI, ContentValues().apply {
            put(PhoneLookup.NUMBER, "+15550001"); put(PhoneLookup.DISPLAY_NAME, "Ada")
        })
    }

    private fun call(number: String, type: Int, date: Long, duration: Long) {
        app.contentResolver.insert(CallLog.Calls.CONTENT_URI, ContentValues().apply {
            put(CallLog.Calls.NUMBER, number); put(CallLog.Calls.TYPE, type)
            put(CallLog.Calls.DATE, date); put(CallLog.Calls.DURATION, duration)
        })
    }

    @Test
    fun readsCallLogAndContactsWithPermission() = runBlocking {
        shadowOf(app).grantPermissions(*permissions)
        assertEquals(CallLogEntry("+15550002", null, CallDirection.Incoming, 5_000, 0, missedOrRejected = true), repo.latest())
        assertEquals(listOf("+15550003", "+15550001"), repo.entriesBetween(0, 4_000).map { it.number })
        assertEquals(CallDirection.Outgoing, repo.entriesBetween(1_000, 1_000).single().direction)
        assertEquals("Ada", repo.contactName("+15550001"))
        assertNull(repo.contactName("+15559999"))
    }

    @Test
    fun nothingWithoutPermission() = runBlocking {
        shadowOf(app).denyPermissions(*permissions)
        assertNull(repo.latest())
        assertTrue(repo.entriesBetween(0, Long.MAX_VALUE).isEmpty())
        assertNull(repo.contactName("+15550001"))
    }
}
