/*
 * Exports calendar events as one iCalendar file. generate checks permission, queries non-deleted
 * events in start-time order, skips rows without a start or rejected by AccountFilter, and maps
 * the rest to CalendarEvent. It then writes IcsWriter's text as UTF-8 and returns how many events
 * it exported. includeSynced drives both that filter and the account_type attribute, so the two
 * agree.
 */
package com.jalnevia.strata.backup.sets

import android.Manifest
import android.content.Context
import android.provider.CalendarContract
import com.google.gson.JsonObject
import java.io.File
import java.io.OutputStream
import kotlin.text.Charsets

class CalendarSource(
    context: Context,
    workDir: File,
    private val includeSynced: Boolean = false,
) : GeneratedSource(context, workDir) {
    override val set = "calendar"
    override val fileName = "calendar.ics"
    override val mime = "text/calendar"

    /**
     * Records the account filter mode, so the stored attributes say which events were included.
     */
    override fun extraAttrs(attrs: JsonObject) {
        attrs.addProperty("account_type", AccountFilter.attr(includeSynced))
    }

    override fun generate(out: OutputStream): Int {
        // Fails before any query, so nothing is written to out when access is denied.
        if (!granted(Manifest.permission.READ_CALENDAR)) throw SecurityException("Calendar permission is off")
        val events = mutableListOf<CalendarEvent>()
        val cols = arrayOf(
            CalendarContract.Events._ID, CalendarContract.Events.TITLE,
            CalendarContract.Events.DESCRIPTION, CalendarContract.Events.EVENT_LOCATION,
            CalendarContract.Events.DTSTART, CalendarContract.Events.DTEND,
            CalendarContract.Events.DURATION, CalendarContract.Events.ALL_DAY,
            CalendarContract.Events.EVENT_TIMEZONE, CalendarContract.Events.RRULE,
            CalendarContract.Events.RDATE, CalendarContract.Events.EXRULE,
            CalendarContract.Events.EXDATE, CalendarContract.Events.CALENDAR_DISPLAY_NAME,
            CalendarContract.Events.UID_2445, CalendarContract.Events.ACCOUNT_TYPE,
        )
        // The column indexes read below follow the order of cols, for example 4 is DTSTART and 15
        // is ACCOUNT_TYPE, so reordering cols breaks them.
        val cursor = context.contentResolver.query(
            CalendarContract.Events.CONTENT_URI, cols, "deleted = 0", null,
            CalendarContract.Events.DTSTART,
        )
        // A null cursor leaves the list empty, so IcsWriter gets no events and 0 is returned.
        cursor?.use { c ->
            while (c.moveToNext()) {
                if (c.isNull(4)) continue                  // no DTSTART, not exportable
                if (!AccountFilter.includes(c.getString(15), includeSynced)) continue
                val formatId = c.getString(14)
                // A missing or blank UID_2445 falls back to the row id, so _ID 42 gives
                // android-event-42@strata.
                events += CalendarEvent(
                    uid = if (formatId.isNullOrBlank()) "android-event-${c.getLong(0)}@strata" else formatId,
                    title = c.getString(1),
                    description = c.getString(2),
                    location = c.getString(3),
                    startMs = c.getLong(4),
                    endMs = if (c.isNull(5)) null else c.getLong(5),
                    duration = c.getString(6),
                    allDay = c.getInt(7) != 0,
                    timeZone = c.getString(8),
                    rrule = c.getString(9),
                    rdate = c.getString(10),
                    exrule = c.getString(11),
                    exdate = c.getString(12),
                    calendarName = c.getString(13),
                )
            }
        }
        // The whole file is built in memory before any byte is written.
        val ics = IcsWriter.write(events)
        out.write(ics.toByteArray(Charsets.UTF_8))
        return events.size
    }
}
