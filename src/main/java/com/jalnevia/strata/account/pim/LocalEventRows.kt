package com.jalnevia.strata.account.pim

import com.jalnevia.strata.restore.CalendarMerge
import com.jalnevia.strata.restore.IcsEvent

/**
 * Converts between iCalendar events and `CalendarContract.Events` (toValues) / a native row
 * projection (fromValues). Pure, so the column mapping is unit-testable without a device.
 * This is the conversion brain behind the calendar PIM adapter.
 */
object LocalEventRows {

    // ---- ics -> calendar row (delegates to the Android-free helper) ----

    fun toValues(event: PimEvent, calendarId: Long): Map<String, Any?> =
        CalendarMerge.values(
            IcsEvent(
                uid = event.uid, title = event.title, description = event.description,
                location = event.location, startMs = event.startMs, endMs = event.endMs,
                duration = event.duration, allDay = event.allDay, timeZone = event.timeZone,
                rrule = event.rrule, rdate = event.rdate, exdate = event.exdate,
            ),
            calendarId,
        )

    // ---- calendar row projection -> PimEvent ----

    fun fromValues(uid: String, values: Map<String, Any?>, base: PimEvent? = null): PimEvent {
        // Empty strings count as absent, so a blank column never becomes an empty field.
        fun text(key: String): String? = values[key]?.toString()?.takeIf { it.isNotEmpty() }
        // A column may arrive as a number or as numeric text, and both parse. Anything else,
        // including unparseable text, is null.
        fun long(key: String): Long? = when (val v = values[key]) {
            is Number -> v.toLong()
            is String -> v.trim().toLongOrNull()
            else -> null
        }

        // A missing allDay reads as false; any nonzero value reads as true.
        val allDay = (long("allDay") ?: 0) != 0L
        // A missing dtstart becomes 0 rather than null.
        return PimEvent(
            uid = uid,
            title = text("title"),
            description = text("description"),
            location = text("eventLocation"),
            startMs = long("dtstart") ?: 0,
            endMs = long("dtend"),
            duration = text("duration"),
            allDay = allDay,
            // All-day events are always read in UTC.
            timeZone = if (allDay) "UTC" else (text("eventTimezone") ?: "UTC"),
            rrule = text("rrule"),
            rdate = text("rdate"),
            exdate = text("exdate"),
            // Carried metadata that never surfaces through the CalendarContract projection (see
            // LocalContactRows.fromRows).
            extraLines = base?.extraLines.orEmpty(),
            otherComponents = base?.otherComponents.orEmpty(),
        )
    }

    /** Color text ("#RRGGBB" or "#RRGGBBAA", the leading "#" optional) to an ARGB color int.
     *  Without an alpha byte the color is opaque. Anything that is not 6 or 8 hex digits is
     *  treated as no color (null). */
    fun color(value: String?): Int? {
        val hex = (value ?: return null).trim().removePrefix("#")
        if (!Regex("^[0-9A-Fa-f]{6}([0-9A-Fa-f]{2})?$").matches(hex)) return null
        val rgb = hex.substring(0, 6).toLong(16)
        // The optional trailing byte is alpha (RRGGBBAA) and moves to the top byte for ARGB. For
        // example, "11223380" gives 0x80112233.
        val alpha = if (hex.length == 8) hex.substring(6, 8).toLong(16) else 0xFFL
        // The shift is done in Long so a high alpha cannot overflow; toInt keeps the low 32 bits.
        // For example, "#FF8000" gives 0xFFFF8000, which is -32768 as an Int.
        return ((alpha shl 24) or rgb).toInt()
    }
}
