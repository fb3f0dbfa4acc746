package com.jalnevia.strata.account.pim

import com.jalnevia.strata.backup.sets.ContentLines
import com.jalnevia.strata.restore.ContentLine
import com.jalnevia.strata.restore.ContentLineParser
import com.jalnevia.strata.restore.IcsReader
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Codec for a single-event iCalendar: parse a calendar into a [PimEvent] and write one back.
 *
 * A `RECURRENCE-ID` override is kept *in* [PimEvent.otherComponents] so a write-back
 * re-attaches it.
 */
internal object IcsCodec {

    const val PRODID = "-//Example Vendor//Strata Android//EN"

    /** Event fields we map onto [PimEvent] and must *not* carry over into [PimEvent.extraLines]. */
    private val mapped = setOf(
        "UID", "DTSTAMP", "DTSTART", "DTEND", "DURATION", "SUMMARY",
        "DESCRIPTION", "LOCATION", "RRULE", "RDATE", "EXDATE",
    )

    /** Parse [text]; `null` when it holds no event we can recover a `UID` + `DTSTART` from. */
    fun parse(text: String, defaultZone: TimeZone = TimeZone.getDefault()): PimEvent? {
        val lines = RawLines.unfold(text)
        val events = mutableListOf<List<String>>()
        val timezones = mutableListOf<String>()

        var i = 0
        while (i < lines.size) {
            val line = lines[i]
            if (RawLines.name(line) == "BEGIN") {
                when (line.substringAfter(':').trim().uppercase()) {
                    "VEVENT" -> {
                        val end = blockEnd(lines, i)
                        events += lines.subList(i + 1, end)
                        i = end + 1
                        continue
                    }
                    "VTIMEZONE" -> {
                        val end = blockEnd(lines, i)
                        timezones += lines.subList(i, end + 1).joinToString("\n")
                        i = end + 1
                        continue
                    }
                }
            }
            i++
        }
        if (events.isEmpty()) return null

        // The base event is the parent (no top-level RECURRENCE-ID), else the first; overrides re-attach.
        val baseIndex = events.indexOfFirst { block ->
            topLevel(block).none { RawLines.name(it) == "RECURRENCE-ID" }
        }.takeIf { it >= 0 } ?: 0
        val base = events[baseIndex]
        val overrides = events.filterIndexed { index, _ -> index != baseIndex }
            .map { block -> (listOf("BEGIN:VEVENT") + block + "END:VEVENT").joinToString("\n") }

        val props = topLevel(base).mapNotNull(RawLines::parse)

        val uid = findLine(props, "UID")?.value.orEmpty().trim().takeIf { it.isNotEmpty() } ?: return null
        val start = findLine(props, "DTSTART") ?: return null
        val startMs = IcsReader.time(start, defaultZone) ?: return null

        val allDay = start.params["VALUE"].equals("DATE", ignoreCase = true) ||
            start.value.trim().length == 8
        val zone = when {
            allDay -> "UTC"
            start.params["TZID"] != null -> start.params.getValue("TZID")
            start.value.trim().endsWith("Z") -> "UTC"
            else -> defaultZone.id
        }

        val otherComponents = timezones + overrides

        // extra = the base event's properties we didn't map, for write-back (VALARM survives).
        var depth = 0
        val extra = base.filter { line ->
            val name = RawLines.name(line)
            if (name == "BEGIN") depth += 1
            val keep = depth > 0 || name !in mapped
            if (name == "END") depth -= 1
            keep
        }

        return PimEvent(
            uid = uid,
            title = textOf(props, "SUMMARY"),
            description = textOf(props, "DESCRIPTION"),
            location = textOf(props, "LOCATION"),
            startMs = startMs,
            endMs = findLine(props, "DTEND")?.let { IcsReader.time(it, defaultZone) },
            duration = findLine(props, "DURATION")?.value?.trim()?.takeIf { it.isNotEmpty() },
            allDay = allDay,
            timeZone = zone,
            rrule = findLine(props, "RRULE")?.value?.trim()?.takeIf { it.isNotEmpty() },
            rdate = datesOf(props, "RDATE"),
            exdate = datesOf(props, "EXDATE"),
            extraLines = extra,
            otherComponents = otherComponents,
        )
    }

    private fun findLine(lines: List<ContentLine>, name: String) =
        lines.firstOrNull { it.name == name }

    /** A text property's display value (escape-decoded), or null when absent or empty. */
    private fun textOf(lines: List<ContentLine>, name: String): String? =
        findLine(lines, name)?.let { ContentLineParser.unescape(it.value).trim().takeIf { v -> v.isNotEmpty() } }

    /**
     * Every instance of a repeated date/period property (`RDATE`/`EXDATE`), its value prefixed
     * with the TZID from its own parameters (`;`-separated), joined by newlines; [write] splits
     * those back out with [dateLines].
     */
    private fun datesOf(lines: List<ContentLine>, name: String): String? {
        val values = lines.filter { it.name == name }.mapNotNull { line ->
            val tzid = line.params["TZID"]
            val value = line.value.trim()
            if (tzid != null) "$tzid;$value" else value
        }
        return values.joinToString("\n").takeIf { it.isNotEmpty() }
    }

    /** Line index of this block's matching `END`, by depth, so a nested `VALARM` is not cut short. */
    private fun blockEnd(lines: List<String>, start: Int): Int {
        var depth = 0
        for (j in start until lines.size) {
            val name = RawLines.name(lines[j])
            if (name == "BEGIN") depth += 1
            if (name == "END") {
                depth -= 1
                if (depth == 0) return j
            }
        }
        return lines.size - 1
    }

    /** [block]'s properties at depth 0 only — its own, not those of a nested `VALARM`. */
    private fun topLevel(block: List<String>): List<String> {
        val out = mutableListOf<String>()
        var depth = 0
        for (line in block) {
            val name = RawLines.name(line)
            if (name == "BEGIN") depth += 1
            if (depth == 0) out += line
            if (name == "END") depth -= 1
        }
        return out
    }

    // Serialize

    /**
     * Serialize [event] to one calendar, folded by [RawLines.fold].
     *
     * All-day → `VALUE=DATE`; timed → `TZID=<event zone>` with local wall time (the VTIMEZONE
     * ships via [PimEvent.otherComponents]). Emits at most one of `DTEND` or `DURATION`:
     * DTEND when set, unless the event recurs and has a DURATION.
     *
     * Properties we don't edit are written back verbatim; VTIMEZONE blocks go before the
     * VEVENT, other preserved components after it.
     */
    fun write(event: PimEvent, nowMs: Long = System.currentTimeMillis()): String {
        val lines = mutableListOf<String>()
        lines += "BEGIN:VCALENDAR"
        lines += "VERSION:2.0"
        lines += "PRODID:" + PRODID

        // VTIMEZONE definitions precede the VEVENT; overrides follow it.
        val timezones = mutableListOf<String>()
        val overrides = mutableListOf<String>()
        for (block in event.otherComponents) {
            if (block.trimStart().uppercase().startsWith("BEGIN:VTIMEZONE")) {
                timezones += block
            } else {
                overrides += block
            }
        }
        for (block in timezones) lines += block.split('\n').filter { it.isNotEmpty() }

        lines += "BEGIN:VEVENT"
        lines += "UID:" + RawLines.plain(event.uid)
        lines += "DTSTAMP:" + format(nowMs, "yyyyMMdd'T'HHmmss'Z'", "UTC")
        lines += timeLine("DTSTART", event.startMs, event.allDay, event.timeZone)
        // At most one of DTEND / DURATION: DTEND unless the event recurs (rrule/rdate) and
        // has a DURATION.
        when {
            event.endMs != null &&
                (event.duration == null || (event.rrule == null && event.rdate == null)) ->
                lines += timeLine("DTEND", event.endMs, event.allDay, event.timeZone)
            event.duration != null -> lines += "DURATION:" + RawLines.plain(event.duration)
        }
        event.title?.let { lines += "SUMMARY:" + ContentLines.escape(it) }
        event.description?.let { lines += "DESCRIPTION:" + ContentLines.escape(it) }
        event.location?.let { lines += "LOCATION:" + ContentLines.escape(it) }
        event.rrule?.let { lines += "RRULE:" + RawLines.plain(it) }
        event.rdate?.let { lines += dateLines("RDATE", it) }
        event.exdate?.let { lines += dateLines("EXDATE", it) }
        lines += event.extraLines
        lines += "END:VEVENT"
        for (block in overrides) lines += block.split('\n').filter { it.isNotEmpty() }
        lines += "END:VCALENDAR"

        return RawLines.fold(lines)
    }

    /** A DTSTART/DTEND line: `VALUE=DATE` when all-day, `TZID` when zoned, else a UTC wall time. */
    private fun timeLine(name: String, ms: Long, allDay: Boolean, zone: String?): String = when {
        allDay -> name + ";VALUE=DATE:" + format(ms, "yyyyMMdd", "UTC")
        zone == null || zone == "UTC" || zone == "" || zone == "GMT" ->
            name + ":" + format(ms, "yyyyMMdd'T'HHmmss'Z'", "UTC")
        else -> name + ";TZID=" + zone + ":" + format(ms, "yyyyMMdd'T'HHmmss", zone)
    }

    /**
     * Turn a [datesOf]-shaped value back into date lines, each group keeping its own `TZID`
     * and getting `VALUE=DATE` when all of its dates are 8 characters long.
     */
    private fun dateLines(name: String, value: String): List<String> =
        value.split('\n').map { it.trim() }.filter { it.isNotEmpty() }.map { group ->
            val semi = group.indexOf(';')
            val tzid = if (semi > 0) group.substring(0, semi) else null
            val dates = if (semi > 0) group.substring(semi + 1) else group
            val allDate = dates.split(',').all { it.trim().length == 8 }
            buildString {
                append(name)
                tzid?.let { append(";TZID=").append(it) }
                if (allDate) append(";VALUE=DATE")
                append(':').append(dates)
            }
        }

    private fun format(ms: Long, pattern: String, zone: String): String =
        SimpleDateFormat(pattern, Locale.US).apply { timeZone = TimeZone.getTimeZone(zone) }
            .format(Date(ms))
}
