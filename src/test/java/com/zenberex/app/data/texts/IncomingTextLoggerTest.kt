package com.zenberex.app.data.texts

import android.Manifest
import android.content.ContentValues
import android.content.Intent
import android.os.Looper
import android.provider.ContactsContract
import android.provider.ContactsContract.PhoneLookup
import android.provider.Telephony
import android.telephony.SubscriptionManager
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zenberex.app.CallRecorderApp
import com.zenberex.app.data.diagnostics.DiagnosticsLog
import com.zenberex.app.data.location.setPhonePosition
import com.zenberex.app.data.settings.SharedPrefsSettingsRepository
import com.zenberex.app.domain.location.CallPoint
import com.zenberex.app.domain.location.LocationClass
import com.zenberex.app.domain.location.UnavailableReason
import com.zenberex.app.stubs.ContactsProviderStandIn
import com.zenberex.app.stubs.SmsProviderStandIn
import java.io.ByteArrayOutputStream
import java.time.Clock
import java.time.Instant
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Incoming texts through the app's own receiver and Hilt graph (CallRecorderApp); settings are
 * written, and the log read, through instances of their own over the same preferences and files.
 */
@RunWith(AndroidJUnit4::class)
class IncomingTextLoggerTest {
    private val app = ApplicationProvider.getApplicationContext<CallRecorderApp>()
    private val settings = SharedPrefsSettingsRepository(app)

    @Before
    fun setUp() {
        Robolectric.setupContentProvider(ContactsProviderStandIn::class.java, ContactsContract.AUTHORITY)
        app.contentResolver.insert(PhoneLookup.CONTENT_FILTER_URI, ContentValues().apply {
            put(PhoneLookup.NUMBER, "+15550123"); put(PhoneLookup.DISPLAY_NAME, "Ada")
        })
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.RECEIVE_SMS)
    }

    private fun texts() = TextLogStore(app).all.value

    /** The SMS_RECEIVED broadcast of a two-part message, as the system sends it (to holders of RECEIVE_SMS). */
    private fun receive(end: String = "at nine.") {
        val intent = Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
            .putExtra("pdus", arrayOf<Any>(deliverPdu("+15550123", "Meet at the café ", 2, 1), deliverPdu("+15550123", end, 2, 2)))
            .putExtra("format", "3gpp")
            .putExtra(SubscriptionManager.EXTRA_SLOT_INDEX, 1)
        app.sendBroadcast(intent, Manifest.permission.RECEIVE_SMS)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The text ending with [end], once its location is stored (the fix's answer comes on the main looper). */
    private suspend fun located(end: String) = withTimeout(10_000) {
        while (texts().firstOrNull { it.body.endsWith(end) }?.location == null) {
            shadowOf(Looper.getMainLooper()).idle()
            delay(20)
        }
        texts().first { it.body.endsWith(end) }
    }

    @Test
    fun twoPartMessageIsLoggedAsOneTextWithContactNameAndLocation() = runBlocking {
        settings.setTextLogEnabled(true)
        settings.setTextLocation(true)
        receive()
        val text = located("at nine.")
        assertEquals("Meet at the café at nine.", text.body)
        assertEquals("+15550123", text.sender)
        assertEquals("Ada", text.contactName)
        assertEquals(Instant.parse("2024-05-06T07:08:09Z").toEpochMilli(), text.receivedMillis)
        assertEquals(2, text.simSlot)
        // No location permission: the text still gets its point, saying why there are no coordinates.
        assertEquals(CallPoint(LocationClass.UNAVAILABLE, reason = UnavailableReason.PermissionDenied), text.location)

        // Permission given and the phone's position set: the next text is stored with that position.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        app.setPhonePosition(48.8584, 2.2945)
        receive("at ten.")
        val fix = located("at ten.").location!!.fix!!
        assertEquals(48.8584 to 2.2945, fix.lat to fix.lng)
    }

    @Test
    fun nothingIsStoredWithTheLogOff() {
        receive()
        assertTrue(texts().isEmpty())
    }

    @Test
    fun importingTheInboxTwiceStoresEachInboxMessageOnce() = runBlocking {
        settings.setTextLogEnabled(true)
        val logger = IncomingTextLogger(app, TextLogStore(app), settings, DiagnosticsLog(app, Clock.systemUTC()))
        Robolectric.setupContentProvider(SmsProviderStandIn::class.java, Telephony.Sms.CONTENT_URI.authority)
        sms("+15550123", "Inbox one", 1_000, Telephony.Sms.MESSAGE_TYPE_INBOX)
        sms("+15550999", "Inbox two", 2_000, Telephony.Sms.MESSAGE_TYPE_INBOX)
        sms("+15550123", "My reply", 3_000, Telephony.Sms.MESSAGE_TYPE_SENT)
        sms(null, "No sender", 4_000, Telephony.Sms.MESSAGE_TYPE_INBOX)
        assertEquals(0, logger.importInbox())
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS)
        assertEquals(2, logger.importInbox())
        assertEquals(0, logger.importInbox())
        val texts = texts()
        assertEquals(listOf("Inbox two", "Inbox one"), texts.map { it.body })
        assertEquals(listOf(null, "Ada"), texts.map { it.contactName })
        assertTrue(texts.all { it.imported && it.location?.reason == UnavailableReason.NotRecorded })
    }

    private fun sms(address: String?, body: String, date: Long, type: Int) {
        app.contentResolver.insert(Telephony.Sms.CONTENT_URI, ContentValues().apply {
            put(Telephony.Sms.ADDRESS, address); put(Telephony.Sms.BODY, body)
            put(Telephony.Sms.DATE, date); put(Telephony.Sms.TYPE, type)
        })
    }

    private companion object {
        /**
         * A 3GPP TS 23.040 SMS-DELIVER PDU: no SMSC, international sender, UCS-2 text, sent
         * 2024-05-06 07:08:09 UTC, with a concatenation header (8-bit reference 7).
         */
        fun deliverPdu(from: String, text: String, total: Int, seq: Int): ByteArray {
            val digits = from.removePrefix("+")
            val ud = byteArrayOf(5, 0, 3, 7, total.toByte(), seq.toByte()) + text.toByteArray(Charsets.UTF_16BE)
            return ByteArrayOutputStream().apply {
                write(0x00) // SMSC address length: none
                write(0x44) // TP-MTI SMS-DELIVER, TP-MMS (no more messages), TP-UDHI
                write(digits.length); write(0x91); write(semiOctets(digits)) // TP-OA, international
                write(0x00); write(0x08) // TP-PID, TP-DCS UCS-2
                write(semiOctets("24050607080900")) // TP-SCTS: yymmddhhmmss, zone +00
                write(ud.size); write(ud) // TP-UDL (octets), TP-UD
            }.toByteArray()
        }

        /** Digits as swapped BCD semi-octets, padded with F. */
        fun semiOctets(digits: String): ByteArray = (if (digits.length % 2 == 0) digits else digits + "F")
            .chunked(2).map { ((it[1].digitToInt(16) shl 4) or it[0].digitToInt(16)).toByte() }.toByteArray()
    }
}
