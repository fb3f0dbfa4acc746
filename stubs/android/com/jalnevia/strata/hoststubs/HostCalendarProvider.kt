package com.jalnevia.strata.hoststubs

import android.content.ContentUris
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.net.Uri
import android.provider.CalendarContract

/**
 * Stand-in for Android's calendar provider (CalendarContract, authority `com.android.calendar`),
 * which Robolectric lacks.
 *
 * Serves `calendars[/<id>]` (account, NAME, CALENDAR_DISPLAY_NAME, CALENDAR_COLOR, access level,
 * owner, time zone, VISIBLE, SYNC_EVENTS, _SYNC_ID, CAL_SYNC1) and `events[/<id>]` (the event
 * columns of CalendarContract.Events that the app reads and writes, _SYNC_ID, SYNC_DATA1/2, DIRTY,
 * DELETED, ORIGINAL_ID, plus the calendar's account, display name and colour), with
 * selection/args/sort and batches in one transaction. As on a phone, an event needs CALENDAR_ID,
 * DTSTART and one of DTEND or DURATION; a caller that is not a sync adapter
 * (`caller_is_syncadapter=true`) marks the events it writes DIRTY, and its delete of an event that
 * has a _SYNC_ID only marks it DELETED. Deleting a calendar deletes its events. A URI naming
 * `account_name`/`account_type` limits queries to that account.
 */
class HostCalendarProvider : HostSqlProvider(SCHEMA) {
    private val matcher = UriMatcher(UriMatcher.NO_MATCH).apply {
        addURI(AUTHORITY, "calendars", CALENDARS)
        addURI(AUTHORITY, "calendars/#", CALENDARS_ID)
        addURI(AUTHORITY, "events", EVENTS)
        addURI(AUTHORITY, "events/#", EVENTS_ID)
    }

    private fun match(uri: Uri): Int = matcher.match(uri).also { require(it >= 0) { "Unknown URI: $uri" } }

    /** The view the URI reads and the provider's own condition on it. */
    private fun where(uri: Uri, code: Int): Pair<String?, List<String>> {
        val account = accountWhere(uri)
        return if (code == CALENDARS_ID || code == EVENTS_ID) and(account.first, "_id = ?") to account.second + uri.lastPathSegment!!
        else account
    }

    private fun view(code: Int) = if (code == CALENDARS || code == CALENDARS_ID) "Calendars" else "view_events"

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val code = match(uri)
        val (where, whereArgs) = where(uri, code)
        return select(view(code), projection, where, whereArgs, selection, selectionArgs, sortOrder)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val v = ContentValues(values ?: ContentValues())
        val inserted = when (match(uri)) {
            CALENDARS -> ContentUris.withAppendedId(CalendarContract.Calendars.CONTENT_URI, db.insertOrThrow("Calendars", null, v))
            EVENTS -> {
                require(v.getAsLong(CalendarContract.Events.CALENDAR_ID) != null) { "Event values must include a calendar_id" }
                require(v.getAsLong(CalendarContract.Events.DTSTART) != null) { "DTSTART cannot be empty." }
                val hasEnd = v.getAsLong(CalendarContract.Events.DTEND) != null
                val hasDuration = !v.getAsString(CalendarContract.Events.DURATION).isNullOrEmpty()
                require(hasEnd || hasDuration) { "DTEND and DURATION cannot both be null for an event." }
                require(!(hasEnd && hasDuration)) { "Cannot have both DTEND and DURATION in an event" }
                if (!isSyncAdapter(uri)) v.put(CalendarContract.Events.DIRTY, 1)
                ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, db.insertOrThrow("Events", null, v))
            }
            else -> throw IllegalArgumentException("Cannot insert into $uri")
        }
        notifyChange(inserted)
        return inserted
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        val code = match(uri)
        val (where, whereArgs) = where(uri, code)
        val ids = ids(view(code), where, whereArgs, selection, selectionArgs)
        val v = ContentValues(values ?: ContentValues())
        val table = if (view(code) == "Calendars") "Calendars" else "Events"
        if (table == "Events" && !isSyncAdapter(uri)) v.put(CalendarContract.Events.DIRTY, 1)
        ids.forEach { db.update(table, v, "_id = ?", arrayOf(it.toString())) }
        if (ids.isNotEmpty()) notifyChange(uri)
        return ids.size
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        val code = match(uri)
        val (where, whereArgs) = where(uri, code)
        val ids = ids(view(code), where, whereArgs, selection, selectionArgs)
        for (id in ids) {
            val args = arrayOf(id.toString())
            if (view(code) == "Calendars") {
                db.delete("Events", "calendar_id = ?", args)
                db.delete("Calendars", "_id = ?", args)
            } else {
                val synced = db.query("Events", arrayOf("_sync_id"), "_id = ?", args, null, null, null)
                    .use { it.moveToFirst() && !it.isNull(0) }
                if (isSyncAdapter(uri) || !synced) db.delete("Events", "_id = ?", args)
                else db.update("Events", ContentValues().apply { put("deleted", 1); put("dirty", 1) }, "_id = ?", args)
            }
        }
        if (ids.isNotEmpty()) notifyChange(uri)
        return ids.size
    }

    companion object {
        const val AUTHORITY = CalendarContract.AUTHORITY
        private const val CALENDARS = 1
        private const val CALENDARS_ID = 2
        private const val EVENTS = 3
        private const val EVENTS_ID = 4

        private val SCHEMA = listOf(
            """CREATE TABLE Calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT, name TEXT,
                calendar_displayName TEXT, calendar_color INTEGER, calendar_access_level INTEGER, ownerAccount TEXT,
                calendar_timezone TEXT, visible INTEGER NOT NULL DEFAULT 1, sync_events INTEGER NOT NULL DEFAULT 0,
                _sync_id TEXT, cal_sync1 TEXT, dirty INTEGER NOT NULL DEFAULT 0, deleted INTEGER NOT NULL DEFAULT 0)""",
            """CREATE TABLE Events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER NOT NULL, title TEXT,
                description TEXT, eventLocation TEXT, dtstart INTEGER, dtend INTEGER, duration TEXT,
                allDay INTEGER NOT NULL DEFAULT 0, eventTimezone TEXT, rrule TEXT, rdate TEXT, exrule TEXT, exdate TEXT,
                uid2445 TEXT, _sync_id TEXT, sync_data1 TEXT, sync_data2 TEXT, dirty INTEGER NOT NULL DEFAULT 0,
                deleted INTEGER NOT NULL DEFAULT 0, original_id INTEGER, original_sync_id TEXT)""",
            """CREATE VIEW view_events AS SELECT e.*, c.account_name, c.account_type, c.calendar_displayName,
                c.calendar_color, c.ownerAccount, c.visible FROM Events e JOIN Calendars c ON c._id = e.calendar_id""",
        )
    }
}
