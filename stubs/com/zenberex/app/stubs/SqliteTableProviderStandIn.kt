// The shape shared by the stand-ins for system providers that are one table (the call log, the
// SMS provider), which Robolectric does not have. Test classpath only.
package com.zenberex.app.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri

/**
 * [table] with [columns] in an in-memory SQLite database. Supports what the app does with it:
 * query with projection / selection / sort order, and insert (so tests can add rows).
 */
abstract class SqliteTableProviderStandIn(
    private val table: String,
    private val columns: String,
    private val contentUri: Uri,
    private val type: String,
) : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE $table ($columns)")
        return true
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor =
        db.query(table, projection, selection, args, null, null, sortOrder)

    override fun insert(uri: Uri, values: ContentValues?): Uri =
        ContentUris.withAppendedId(contentUri, db.insertOrThrow(table, null, values))

    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int = db.delete(table, selection, args)

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int =
        db.update(table, values, selection, args)

    override fun getType(uri: Uri): String = type
}
