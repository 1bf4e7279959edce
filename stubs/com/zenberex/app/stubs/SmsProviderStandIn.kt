// Stands in for the system SMS provider (authority "sms", Telephony.Sms: the phone's inbox, sent
// and other boxes in one table), which Robolectric does not have. Test classpath only.
package com.zenberex.app.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.Telephony.Sms

/**
 * The `sms` table in an in-memory SQLite database, with the columns the app reads (address,
 * body, date, type, sub_id). Supports query with projection / selection / sort order, and
 * insert (so tests can fill the inbox).
 * Register with `Robolectric.setupContentProvider(SmsProviderStandIn::class.java, "sms")`.
 */
class SmsProviderStandIn : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL(
            "CREATE TABLE sms (${Sms._ID} INTEGER PRIMARY KEY, ${Sms.ADDRESS} TEXT, ${Sms.BODY} TEXT, " +
                "${Sms.DATE} INTEGER, ${Sms.TYPE} INTEGER, ${Sms.SUBSCRIPTION_ID} INTEGER)",
        )
        return true
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor =
        db.query("sms", projection, selection, args, null, null, sortOrder)

    override fun insert(uri: Uri, values: ContentValues?): Uri =
        ContentUris.withAppendedId(Sms.CONTENT_URI, db.insertOrThrow("sms", null, values))

    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int = db.delete("sms", selection, args)

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int =
        db.update("sms", values, selection, args)

    override fun getType(uri: Uri): String = "vnd.android.cursor.dir/sms"
}
