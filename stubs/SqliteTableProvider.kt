/*
 * Stand-in base for the device's content providers that Robolectric lacks: a ContentProvider over
 * an in-memory SQLite database whose tables are named by the first path segment of the URI
 * ("content://com.android.contacts/contacts" → table contacts). query runs the projection,
 * selection, arguments and sort order it is given, as SQL; insert adds a row. Tests register a
 * subclass with Robolectric.setupContentProvider.
 */
package de.zalvolio.geburtstage.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri

abstract class SqliteTableProvider(private vararg val createTables: String) : ContentProvider() {

    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        createTables.forEach { db.execSQL(it) }
        return true
    }

    private fun table(uri: Uri) = uri.pathSegments.first()

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor =
        db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder)

    override fun insert(uri: Uri, values: ContentValues?): Uri =
        ContentUris.withAppendedId(uri, db.insertOrThrow(table(uri), null, values))

    override fun getType(uri: Uri): String? = null

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) =
        db.update(table(uri), values, selection, selectionArgs)

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) =
        db.delete(table(uri), selection, selectionArgs)
}
