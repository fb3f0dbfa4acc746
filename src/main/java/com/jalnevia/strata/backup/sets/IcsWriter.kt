/*
 * Turns a list of CalendarEvent values into one iCalendar text. write emits fixed calendar header
 * lines, then one VEVENT block per event in list order, then the closing line. Each event's start
 * and end are rendered through utc for timed events or date for all-day ones. Every property is
 * handed to a local helper that appends it to the same builder, so output order is exactly call
 * order.
 */
package com.jalnevia.strata.backup.sets

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Serializes calendar events to an iCalendar (RFC 5545) `.ics` string.
 *
 * Every line goes through [ContentLines.fold]; text values are escaped with
 * [ContentLines.escape].
 */
object IcsWriter {
    /** Date-time of an instant, formatted in UTC. */
    private fun utc(ms: Long): String =
        SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US).apply {
            // A new formatter is built on every call, so none is shared; fixing UTC keeps the
            // trailing Z correct, e.g. 0 ms gives 19700101T000000Z.
            timeZone = TimeZone.getTimeZone("UTC")
        }.format(Date(ms))

    /** Calendar date of an all-day instant, read in UTC. */
    private fun date(ms: Long): String =
        SimpleDateFormat("yyyyMMdd", Locale.US).apply {
            // The day is read in UTC, so 86400000 ms gives 19700102 whatever the device zone is.
            timeZone = TimeZone.getTimeZone("UTC")
        }.format(Date(ms))

    /**
     * Renders [events] as one complete `VCALENDAR`. [nowMs] is the `DTSTAMP`
     * of every event.
     */
    fun write(events: List<CalendarEvent>, nowMs: Long = System.currentTimeMillis()): String =
        buildString {
            // Local helper bound to the builder, so each line goes through ContentLines.fold into
            // the one shared buffer.
            fun line(content: String) = ContentLines.fold(content, this@buildString)

            line("BEGIN:VCALENDAR")
            line("VERSION:2.0")
            line("PRODID:-//RU Ready//Strata for Android//EN")
            line("CALSCALE:GREGORIAN")
            for (event in events) {
                line("BEGIN:VEVENT")
                line("UID:${ContentLines.escape(event.uid)}")
                line("DTSTAMP:${utc(nowMs)}")
                if (event.allDay) {
                    line("DTSTART;VALUE=DATE:${date(event.startMs)}")
                    // A missing end falls back to the start, which fails the next check and leaves
                    // only DURATION possible.
                    val endMs = event.endMs ?: event.startMs
                    // Only an end strictly after the start yields DTEND, taken as the exclusive
                    // next day: start 0 ms and end 86400000 ms give DTSTART 19700101 and DTEND
                    // 19700102.
                    if (endMs > event.startMs) {
                        val exclusiveEnd = date(endMs)
                        line("DTEND;VALUE=DATE:$exclusiveEnd")
                    } else if (!event.duration.isNullOrBlank()) {
                        line("DURATION:${event.duration}")
                    }
                } else {
                    line("DTSTART:${utc(event.startMs)}")
                    // An end earlier than the start is treated as absent; an end equal to the
                    // start is kept.
                    val end = event.endMs?.takeIf { it >= event.startMs }
                    // A recurring event prefers DURATION over DTEND when one is given.
                    if (end != null && event.rrule.isNullOrBlank()) {
                        line("DTEND:${utc(end)}")
                    } else if (!event.duration.isNullOrBlank()) {
                        line("DURATION:${event.duration}")
                    } else if (end != null) {
                        // A recurring event with an end but no duration still gets its DTEND here.
                        line("DTEND:${utc(end)}")
                    }
                }
                if (!event.title.isNullOrBlank()) line("SUMMARY:${ContentLines.escape(event.title)}")
                if (!event.description.isNullOrBlank()) line("DESCRIPTION:${ContentLines.escape(event.description)}")
                if (!event.location.isNullOrBlank()) line("LOCATION:${ContentLines.escape(event.location)}")
                if (!event.calendarName.isNullOrBlank()) line("CATEGORIES:${ContentLines.escape(event.calendarName)}")
                // Trimming and removing a leading RRULE: lets the stored value include the
                // property name or not without doubling it.
                if (!event.rrule.isNullOrBlank()) line("RRULE:${event.rrule.trim().removePrefix("RRULE:")}")
                if (!event.exrule.isNullOrBlank()) line("EXRULE:${event.exrule.trim().removePrefix("EXRULE:")}")
                // Each non-blank comma-separated item becomes its own RDATE line, stripped of any
                // leading name.
                event.rdate?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }?.forEach { rd ->
                    line("RDATE:${rd.removePrefix("RDATE:")}")
                }
                event.exdate?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }?.forEach { ex ->
                    line("EXDATE:${ex.removePrefix("EXDATE:")}")
                }
                line("END:VEVENT")
            }
            line("END:VCALENDAR")
        }
}
