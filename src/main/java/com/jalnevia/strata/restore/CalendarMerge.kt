package com.jalnevia.strata.restore

import android.provider.CalendarContract

/**
 * Plans calendar events for the dedicated [CALENDAR_NAME] calendar, skipping any
 * whose UID is already present or repeated in the input.
 *
 * Events are planned as ContentValues (as name → value). Recurring events carry
 * RRULE/RDATE/EXDATE + DURATION.
 */
object CalendarMerge {
    const val CALENDAR_NAME: String = "Restored (Strata)"

    /**
     * Plan the inserts, skipping events whose UID is in [existingUids] or was
     * already planned.
     */
    fun plan(events: List<IcsEvent>, existingUids: Set<String>, calendarId: Long): CalendarPlan {
        // Copied so the caller's set stays untouched; add returns false for a repeated UID. Events
        // without a UID are always inserted.
        val seen = existingUids.toMutableSet()
        val inserts = ArrayList<Map<String, Any>>()
        var skipped = 0
        for (e in events) {
            val uid = e.uid
            if (uid != null && !seen.add(uid)) {
                skipped++
                continue
            }
            inserts.add(values(e, calendarId))
        }
        return CalendarPlan(inserts, skipped)
    }

    /** CalendarContract.Events ContentValues (as name → value) for one event. */
    fun values(e: IcsEvent, calendarId: Long): Map<String, Any> {
        val hasRecurrence = e.rrule != null || e.rdate != null
        // A concrete duration: the event's own, else end - start, else a default.
        val duration = e.duration ?: run {
            // An end at or before start is ignored when deriving the duration.
            val endMs = e.endMs?.takeIf { it > e.startMs }
            endMs?.let { ms ->
                val totalSec = (ms - e.startMs) / 1000
                // Example: an all-day span of 172,800 s gives "P2D"; a 90-minute timed event gives
                // "P5400S".
                if (e.allDay && totalSec % 86_400L == 0L) "P${totalSec / 86_400L}D" else "P${totalSec}S"
            } ?: if (e.allDay) "P1D" else "P3600S"
        }
        // All-day events are always stored in UTC, whatever their own zone.
        val tz = if (e.allDay) "UTC" else e.timeZone ?: "UTC"
        return buildMap {
            put(CalendarContract.Events.CALENDAR_ID, calendarId)
            put(CalendarContract.Events.DTSTART, e.startMs)
            // A recurring event must carry DURATION, not DTEND.
            if (hasRecurrence) put(CalendarContract.Events.DURATION, duration)
            else put(CalendarContract.Events.DTEND, e.endMs?.takeIf { it >= e.startMs } ?: endFrom(e.startMs, duration))
            put(CalendarContract.Events.ALL_DAY, if (e.allDay) 1 else 0)
            put(CalendarContract.Events.EVENT_TIMEZONE, tz)
            e.title?.let { put(CalendarContract.Events.TITLE, it) }
            e.description?.let { put(CalendarContract.Events.DESCRIPTION, it) }
            e.location?.let { put(CalendarContract.Events.EVENT_LOCATION, it) }
            e.rrule?.let { put(CalendarContract.Events.RRULE, it) }
            e.rdate?.let { put(CalendarContract.Events.RDATE, it) }
            e.exdate?.let { put(CalendarContract.Events.EXDATE, it) }
            // Keep the original UID as our idempotency anchor.
            e.uid?.let { put(CalendarContract.Events.UID_2445, it) }
        }
    }

    /** Start + a simple ISO-8601 duration; one hour if it does not parse. */
    fun endFrom(startMs: Long, duration: String): Long {
        // Only weeks, days, hours, minutes and seconds parse; years, months or fractions fall back
        // to one hour. Example: "PT1H30M" adds 5,400,000 ms.
        val m = Regex("""^([+-])?P(?:(\d+)W)?(?:(\d+)D)?(?:T(?:(\d+)H)?(?:(\d+)M)?(?:(\d+)S)?)?$""")
            .find(duration.trim()) ?: return startMs + 3_600_000L
        val (sign, w, d, h, min, s) = m.destructured
        fun v(x: String) = x.toLongOrNull() ?: 0L
        val sec = v(w) * 604_800 + v(d) * 86_400 + v(h) * 3_600 + v(min) * 60 + v(s)
        return startMs + (if (sign == "-") -sec else sec) * 1000
    }
}
