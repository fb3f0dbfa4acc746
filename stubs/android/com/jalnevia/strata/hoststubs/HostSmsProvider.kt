package com.jalnevia.strata.hoststubs

import android.content.ContentUris
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.net.Uri
import android.provider.Telephony

/**
 * Stand-in for Android's SMS provider (Telephony.Sms, authority `sms`), which Robolectric lacks.
 *
 * Serves `content://sms[/<id>]` and the boxes `inbox`, `sent`, `draft`, `outbox`, `failed`,
 * `queued` (each limited to its TYPE, and giving inserts that TYPE) with THREAD_ID, ADDRESS, DATE,
 * DATE_SENT, READ, SEEN, STATUS, TYPE, SUBJECT and BODY: insert (DATE defaults to now, THREAD_ID to
 * the thread of the same address, else a new one), query with selection/args/sort, update, delete.
 */
class HostSmsProvider : HostSqlProvider(listOf(SCHEMA)) {
    private val matcher = UriMatcher(UriMatcher.NO_MATCH).apply {
        addURI(AUTHORITY, null, ALL)
        addURI(AUTHORITY, "#", ALL_ID)
        BOXES.forEachIndexed { i, box ->
            addURI(AUTHORITY, box, BOX + 2 * i)
            addURI(AUTHORITY, "$box/#", BOX + 2 * i + 1)
        }
    }

    private fun match(uri: Uri): Int = matcher.match(uri).also { require(it >= 0) { "Unknown URI: $uri" } }

    /** The box's TYPE, or null for all messages. */
    private fun type(code: Int): Int? = if (code >= BOX) (code - BOX) / 2 + 1 else null

    private fun where(uri: Uri): Pair<String?, List<String>> {
        val code = match(uri)
        val type = type(code)
        val byType = type?.let { "type = ?" to listOf(it.toString()) } ?: (null to emptyList())
        return if (code == ALL_ID || (code >= BOX && (code - BOX) % 2 == 1)) and(byType.first, "_id = ?") to byType.second + uri.lastPathSegment!!
        else byType
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val (where, whereArgs) = where(uri)
        return select("sms", projection, where, whereArgs, selection, selectionArgs, sortOrder)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val code = match(uri)
        require(code == ALL || (code >= BOX && (code - BOX) % 2 == 0)) { "Cannot insert into $uri" }
        val v = ContentValues(values ?: ContentValues())
        type(code)?.let { v.put(Telephony.Sms.TYPE, it) }
        if (!v.containsKey(Telephony.Sms.DATE)) v.put(Telephony.Sms.DATE, System.currentTimeMillis())
        if (v.getAsLong(Telephony.Sms.THREAD_ID) == null) v.put(Telephony.Sms.THREAD_ID, threadOf(v.getAsString(Telephony.Sms.ADDRESS)))
        return ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, db.insertOrThrow("sms", null, v)).also { notifyChange(it) }
    }

    private fun threadOf(address: String?): Long =
        db.query("sms", arrayOf("thread_id"), if (address == null) "address IS NULL" else "address = ?",
            address?.let { arrayOf(it) }, null, null, null, "1").use { c ->
            if (c.moveToFirst()) c.getLong(0)
            else db.rawQuery("SELECT COALESCE(MAX(thread_id), 0) + 1 FROM sms", null).use { it.moveToFirst(); it.getLong(0) }
        }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        val (where, whereArgs) = where(uri)
        return db.update("sms", values, and(where, selection), args(whereArgs, selectionArgs)).also { if (it > 0) notifyChange(uri) }
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        val (where, whereArgs) = where(uri)
        return db.delete("sms", and(where, selection), args(whereArgs, selectionArgs)).also { if (it > 0) notifyChange(uri) }
    }

    private companion object {
        const val AUTHORITY = "sms"
        const val ALL = 1
        const val ALL_ID = 2
        const val BOX = 10
        /** In the order of their TYPE values 1..6. */
        val BOXES = listOf("inbox", "sent", "draft", "outbox", "failed", "queued")
        const val SCHEMA = """CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT,
            date INTEGER, date_sent INTEGER NOT NULL DEFAULT 0, read INTEGER NOT NULL DEFAULT 0,
            seen INTEGER NOT NULL DEFAULT 0, status INTEGER NOT NULL DEFAULT -1, type INTEGER, subject TEXT, body TEXT)"""
    }
}
