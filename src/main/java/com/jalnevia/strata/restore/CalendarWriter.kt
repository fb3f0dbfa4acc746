/*
 * Looks up or creates the local calendar first, since both the UID query and the plan need its id.
 * CalendarMerge.plan then turns the parsed events and the calendar's existing UIDs into rows to
 * insert plus a skipped count. The inserts reach the provider in batches, and the returned summary
 * counts only the operations that produced a uri.
 */
package com.jalnevia.strata.restore

import android.accounts.Account
import android.content.ContentProviderOperation
import android.content.ContentValues
import android.content.ContentUris
import android.content.Context
import android.provider.CalendarContract
import com.jalnevia.strata.account.CalendarUris
import java.util.TimeZone

/**
 * Writes the events of a restored `.ics` file into the phone's local calendar
 * [CalendarMerge.CALENDAR_NAME], creating it on first use. Events whose UID that calendar already
 * holds are skipped (see [CalendarMerge.plan]), so a repeated restore adds nothing.
 */
class CalendarWriter(private val context: Context) {
    private val resolver get() = context.contentResolver

    fun write(ics: String): WriteSummary {
        val calendarId = calendarId() ?: create()
        val plan = CalendarMerge.plan(IcsReader.read(ics), existingUids(calendarId), calendarId)
        var added = 0
        // Batches hold at most 100 inserts: 250 planned rows make three applyBatch calls of 100,
        // 100 and 50.
        plan.inserts.chunked(100).forEach { chunk ->
            val ops = chunk.map { values ->
                val op = ContentProviderOperation.newInsert(CalendarContract.Events.CONTENT_URI)
                values.forEach { (column, value) -> op.withValue(column, value) }
                op.build()
            }
            // An insert counts as added only when its result carries a uri; applyBatch takes an
            // ArrayList, hence the copy of the mapped list.
            added += resolver.applyBatch(CalendarContract.AUTHORITY, ArrayList(ops)).count { it.uri != null }
        }
        return WriteSummary(added, plan.skipped)
    }

    /**
     * If several local calendars share the name, the lowest _ID wins; the result is null when none
     * matches or the query returns no cursor.
     */
    private fun calendarId(): Long? =
        resolver.query(
            CalendarContract.Calendars.CONTENT_URI,
            arrayOf(CalendarContract.Calendars._ID),
            "${CalendarContract.Calendars.ACCOUNT_TYPE} = ? AND ${CalendarContract.Calendars.NAME} = ?",
            arrayOf(CalendarContract.ACCOUNT_TYPE_LOCAL, CalendarMerge.CALENDAR_NAME),
            "${CalendarContract.Calendars._ID} ASC",
        )?.use { if (it.moveToFirst()) it.getLong(0) else null }

    /** A local calendar, as only a sync adapter may create one. */
    private fun create(): Long {
        val values = ContentValues().apply {
            put(CalendarContract.Calendars.ACCOUNT_NAME, CalendarMerge.CALENDAR_NAME)
            put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
            put(CalendarContract.Calendars.NAME, CalendarMerge.CALENDAR_NAME)
            put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, CalendarMerge.CALENDAR_NAME)
            put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER)
            put(CalendarContract.Calendars.OWNER_ACCOUNT, CalendarMerge.CALENDAR_NAME)
            put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, TimeZone.getDefault().id)
            put(CalendarContract.Calendars.VISIBLE, 1)
            put(CalendarContract.Calendars.SYNC_EVENTS, 1)
        }
        val uris = CalendarUris(Account(CalendarMerge.CALENDAR_NAME, CalendarContract.ACCOUNT_TYPE_LOCAL))
        // The insert goes to the Calendars uri as CalendarUris adapts it for this local account,
        // not to the plain CONTENT_URI.
        val uri = resolver.insert(uris.of(CalendarContract.Calendars.CONTENT_URI), values)
            ?: throw IllegalStateException("Cannot create the calendar ${CalendarMerge.CALENDAR_NAME}")
        // The new calendar's id is the last path segment of the returned uri.
        return ContentUris.parseId(uri)
    }

    /**
     * Rows flagged deleted are excluded, so their UIDs do not block a re-insert; null UIDs are
     * dropped, and a missing cursor yields an empty set.
     */
    private fun existingUids(calendarId: Long): Set<String> =
        resolver.query(
            CalendarContract.Events.CONTENT_URI,
            arrayOf(CalendarContract.Events.UID_2445),
            "${CalendarContract.Events.CALENDAR_ID} = ? AND ${CalendarContract.Events.DELETED} = 0",
            arrayOf(calendarId.toString()),
            null,
        )?.use { c -> buildSet { while (c.moveToNext()) c.getString(0)?.let(::add) } }.orEmpty()
}
