package com.zenberex.app.data.calllog

import android.Manifest
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.CallLog
import android.provider.ContactsContract
import com.zenberex.app.data.setup.isGranted
import com.zenberex.app.domain.call.CallLogEntry
import com.zenberex.app.domain.model.CallDirection
import com.zenberex.app.domain.repository.CallLogRepository
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * [CallLogRepository] over the system call log ([CallLog.Calls]) and contacts
 * ([ContactsContract.PhoneLookup]).
 *
 * Without READ_CALL_LOG the call-log queries return null / an empty list; without READ_CONTACTS
 * [contactName] returns null. A query that fails anyway (permission revoked meanwhile, provider
 * missing) is treated the same way. Queries run on [Dispatchers.IO].
 */
@Singleton
class AndroidCallLogRepository @Inject constructor(
    @ApplicationContext private val context: Context,
) : CallLogRepository {

    override suspend fun latest(): CallLogEntry? = calls(null, null, limit = 1).firstOrNull()

    /** Entries whose start lies in [fromMillis]..[toMillis], newest first. */
    override suspend fun entriesBetween(fromMillis: Long, toMillis: Long): List<CallLogEntry> =
        calls("${CallLog.Calls.DATE} >= ? AND ${CallLog.Calls.DATE} <= ?", arrayOf(fromMillis.toString(), toMillis.toString()))

    override suspend fun contactName(phoneNumber: String?): String? {
        if (phoneNumber.isNullOrBlank() || !context.isGranted(Manifest.permission.READ_CONTACTS)) return null
        val uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber))
        return withContext(Dispatchers.IO) {
            runCatching {
                context.contentResolver.query(uri, arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME), null, null, null)
                    ?.use { c -> if (c.moveToFirst()) c.getString(0)?.takeIf { it.isNotBlank() } else null }
            }.getOrNull()
        }
    }

    private suspend fun calls(selection: String?, args: Array<String>?, limit: Int = Int.MAX_VALUE): List<CallLogEntry> {
        if (!context.isGranted(Manifest.permission.READ_CALL_LOG)) return emptyList()
        return withContext(Dispatchers.IO) {
            runCatching {
                context.contentResolver.query(
                    CallLog.Calls.CONTENT_URI, PROJECTION, selection, args, "${CallLog.Calls.DATE} DESC",
                )?.use { c -> generateSequence { if (c.moveToNext()) c.toEntry() else null }.take(limit).toList() }
            }.getOrNull().orEmpty()
        }
    }

    private fun Cursor.toEntry(): CallLogEntry {
        val type = getInt(2)
        return CallLogEntry(
            number = getString(0)?.takeIf { it.isNotBlank() },
            cachedName = getString(1)?.takeIf { it.isNotBlank() },
            direction = when (type) {
                CallLog.Calls.OUTGOING_TYPE -> CallDirection.Outgoing
                CallLog.Calls.INCOMING_TYPE, in MISSED_TYPES -> CallDirection.Incoming
                else -> CallDirection.Unknown
            },
            dateMillis = getLong(3),
            durationSeconds = getLong(4),
            missedOrRejected = type in MISSED_TYPES,
        )
    }

    private companion object {
        val PROJECTION = arrayOf(
            CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME, CallLog.Calls.TYPE,
            CallLog.Calls.DATE, CallLog.Calls.DURATION,
        )
        val MISSED_TYPES = setOf(CallLog.Calls.MISSED_TYPE, CallLog.Calls.REJECTED_TYPE, CallLog.Calls.BLOCKED_TYPE)
    }
}
