/*
 * Maps each URI to a condition on one SQLite table that has only the SCHEMA columns, so writing
 * any other CallLog.Calls column, such as COUNTRY_ISO, fails here where a phone's provider stores
 * it.
 */
package com.jalnevia.strata.hoststubs

import android.content.ContentUris
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.net.Uri
import android.provider.CallLog

/**
 * Stand-in for Android's call log provider (CallLog, authority `call_log`), which Robolectric lacks.
 *
 * Serves `calls[/<id>]` with NUMBER, DATE, DURATION, TYPE, CACHED_NAME (`name`), NEW and IS_READ:
 * insert, query with selection/args/sort, update and delete, batches in one transaction.
 */
class HostCallLogProvider : HostSqlProvider(listOf(SCHEMA)) {
    private val matcher = UriMatcher(UriMatcher.NO_MATCH).apply {
        addURI(CallLog.AUTHORITY, "calls", CALLS)
        addURI(CallLog.AUTHORITY, "calls/#", CALLS_ID)
    }

    private fun where(uri: Uri): Pair<String?, List<String>> = when (matcher.match(uri)) {
        CALLS -> null to emptyList()
        CALLS_ID -> "_id = ?" to listOf(uri.lastPathSegment!!)
        else -> throw IllegalArgumentException("Unknown URI: $uri")
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val (where, whereArgs) = where(uri)
        return select("calls", projection, where, whereArgs, selection, selectionArgs, sortOrder)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        require(matcher.match(uri) == CALLS) { "Cannot insert into $uri" }
        return ContentUris.withAppendedId(CallLog.Calls.CONTENT_URI, db.insertOrThrow("calls", null, values ?: ContentValues()))
            .also { notifyChange(it) }
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        val (where, whereArgs) = where(uri)
        return db.update("calls", values, and(where, selection), args(whereArgs, selectionArgs)).also { if (it > 0) notifyChange(uri) }
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        val (where, whereArgs) = where(uri)
        return db.delete("calls", and(where, selection), args(whereArgs, selectionArgs)).also { if (it > 0) notifyChange(uri) }
    }

    private companion object {
        const val CALLS = 1
        const val CALLS_ID = 2
        const val SCHEMA = """CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, date INTEGER,
            duration INTEGER NOT NULL DEFAULT 0, type INTEGER, name TEXT, new INTEGER NOT NULL DEFAULT 1,
            is_read INTEGER NOT NULL DEFAULT 0)"""
    }
}
