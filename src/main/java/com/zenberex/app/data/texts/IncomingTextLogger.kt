package com.zenberex.app.data.texts

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Telephony
import android.telephony.SubscriptionManager
import com.zenberex.app.data.calllog.AndroidCallLogRepository
import com.zenberex.app.data.diagnostics.DiagnosticCategory
import com.zenberex.app.data.diagnostics.DiagnosticsLog
import com.zenberex.app.data.location.CallLocationCapturer
import com.zenberex.app.data.setup.isGranted
import com.zenberex.app.domain.location.CallPoint
import com.zenberex.app.domain.location.LocationClass
import com.zenberex.app.domain.location.LocationClassifier
import com.zenberex.app.domain.location.UnavailableReason
import com.zenberex.app.domain.settings.SettingsRepository
import com.zenberex.app.domain.texts.InboxImport
import com.zenberex.app.domain.texts.IncomingText
import com.zenberex.app.domain.texts.MultipartJoiner
import com.zenberex.app.domain.texts.ProviderSms
import com.zenberex.app.domain.texts.SmsPart
import com.zenberex.app.domain.texts.textId
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Writes incoming texts into [TextLogStore]: each message handed over by [IncomingSmsReceiver],
 * and on request the texts already in the phone's SMS inbox.
 *
 * A received message's parts are joined by [MultipartJoiner] and stored under [textId], with the
 * contact's name (when READ_CONTACTS is granted) and the SIM it came in on, numbered from 1 as
 * the phone labels them. When `textLocation` is on, a fix is taken once the text is stored and
 * added to it, classified against the time the text was received
 * ([LocationClassifier.classifyAround]); the fix is kept short, as a receiver has about 10 s.
 * Imported inbox texts are marked imported, with their location [UnavailableReason.NotRecorded].
 * Texts already in the log (same id) are not stored again. Outcomes go to the Texts diagnostics.
 */
@Singleton
class IncomingTextLogger @Inject constructor(
    @ApplicationContext private val context: Context,
    private val store: TextLogStore,
    private val settings: SettingsRepository,
    private val diagnostics: DiagnosticsLog,
) {
    // Built from the context rather than injected: the injected constructor has just these four.
    private val contacts = AndroidCallLogRepository(context)
    private val locations = CallLocationCapturer(context, diagnostics)

    /** Whether the app can receive texts at all (RECEIVE_SMS granted). */
    fun canReceive(): Boolean = context.isGranted(Manifest.permission.RECEIVE_SMS)

    /** Logs the message carried by an SMS_RECEIVED [intent]. */
    suspend fun log(intent: Intent) {
        val parts = runCatching { Telephony.Sms.Intents.getMessagesFromIntent(intent) }.getOrNull().orEmpty()
            .mapNotNull { m -> m?.displayOriginatingAddress?.let { SmsPart(it, m.displayMessageBody.orEmpty(), m.timestampMillis) } }
        if (parts.isEmpty()) {
            diagnostics.log(DiagnosticCategory.Texts, "Incoming text: no readable message in the broadcast")
            return
        }
        val sim = intent.getIntExtra(SubscriptionManager.EXTRA_SLOT_INDEX, -1).takeIf { it >= 0 }?.plus(1)
            ?: simOf(intent.getIntExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX, -1))
        val fresh = MultipartJoiner.join(parts)
            .filter { store.get(textId(it.sender, it.timestampMillis, it.body)) == null }
            .map { text(it.sender, it.body, it.timestampMillis, sim, contacts.contactName(it.sender)) }
        runCatching { store.addAll(fresh) }.onFailure {
            diagnostics.log(DiagnosticCategory.Texts, "Incoming text not saved: ${it::class.java.simpleName}: ${it.message}")
            return
        }
        fresh.forEach {
            diagnostics.log(DiagnosticCategory.Texts, "Text logged (${parts.size} part(s), SIM ${it.simSlot ?: "?"}, contact ${if (it.contactName != null) "known" else "unknown"})")
        }
        if (fresh.isEmpty() || !settings.settings.value.textLocation) return
        val attempt = locations.capture("text", TEXT_FIX_TIMEOUT_MS)
        fresh.forEach { store.setLocation(it.id, LocationClassifier.classifyAround(attempt, it.receivedMillis)) }
    }

    /**
     * Stores the inbox texts (see [InboxImport]) that the log does not hold yet; needs READ_SMS.
     * Returns how many were added.
     */
    suspend fun importInbox(): Int {
        if (!context.isGranted(Manifest.permission.READ_SMS)) {
            diagnostics.log(DiagnosticCategory.Texts, "Inbox import skipped: READ_SMS not granted")
            return 0
        }
        val notRecorded = CallPoint(LocationClass.UNAVAILABLE, reason = UnavailableReason.NotRecorded)
        val names = HashMap<String, String?>()
        return runCatching {
            val rows = withContext(Dispatchers.IO) { inbox() }
            val known = store.all.value.mapTo(HashSet()) { it.id }
            val texts = InboxImport.select(rows)
                .filter { textId(it.address!!, it.date, it.body.orEmpty()) !in known }
                .map { row ->
                    val sender = row.address!!
                    val name = if (sender in names) names[sender] else contacts.contactName(sender).also { names[sender] = it }
                    text(sender, row.body.orEmpty(), row.date, simOf(row.subId), name).copy(imported = true, location = notRecorded)
                }
            store.addAll(texts).also { diagnostics.log(DiagnosticCategory.Texts, "Inbox import: $it new text(s) of ${rows.size} row(s)") }
        }.getOrElse {
            if (it is CancellationException) throw it
            diagnostics.log(DiagnosticCategory.Texts, "Inbox import failed: ${it::class.java.simpleName}: ${it.message}")
            0
        }
    }

    private fun text(sender: String, body: String, at: Long, sim: Int?, contactName: String?) = IncomingText(
        id = textId(sender, at, body),
        sender = sender,
        contactName = contactName,
        body = body,
        receivedMillis = at,
        simSlot = sim,
    )

    private fun inbox(): List<ProviderSms> = context.contentResolver.query(
        Telephony.Sms.CONTENT_URI, PROJECTION, null, null, "${Telephony.Sms.DATE} ASC",
    )?.use { c ->
        generateSequence { if (c.moveToNext()) c else null }.map {
            ProviderSms(
                address = it.getString(0), body = it.getString(1), date = it.getLong(2), type = it.getInt(3),
                subId = if (it.isNull(4)) null else it.getInt(4),
            )
        }.toList()
    }.orEmpty()

    /** The SIM (1, 2, ...) of subscription [subId], or null when unknown. */
    private fun simOf(subId: Int?): Int? {
        if (subId == null || subId < 0) return null
        val slot = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            SubscriptionManager.getSlotIndex(subId)
        } else {
            runCatching { context.getSystemService(SubscriptionManager::class.java)?.getActiveSubscriptionInfo(subId)?.simSlotIndex }.getOrNull()
        }
        return slot?.takeIf { it >= 0 }?.plus(1)
    }

    private companion object {
        /** Fresh-fix wait for a text; with the last-known fallback it stays inside a receiver's time. */
        const val TEXT_FIX_TIMEOUT_MS = 5_000L

        val PROJECTION = arrayOf(
            Telephony.Sms.ADDRESS, Telephony.Sms.BODY, Telephony.Sms.DATE, Telephony.Sms.TYPE, Telephony.Sms.SUBSCRIPTION_ID,
        )
    }
}
