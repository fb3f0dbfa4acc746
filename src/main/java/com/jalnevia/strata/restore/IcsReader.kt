package com.jalnevia.strata.restore

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * Pure, no-Android `.ics` reader: pulls each `VEVENT` block into an [IcsEvent].
 *
 * **Timezone contract.** Floating (no `Z`, no `TZID`) times are interpreted in [read]'s
 * `defaultZone`; `Z` times and date-only values are read as UTC; a `TZID` parameter resolves the
 * time in its declared zone.
 */
object IcsReader {

    /**
     * Read all `VEVENT` blocks from [text]. Blocks without a parseable `DTSTART` are skipped, never
     * thrown. Lines inside components nested in a `VEVENT` (e.g. `VALARM`) are ignored.
     *
     * @param defaultZone fallback for floating (non-`Z` / non-`TZID`) times.
     */
    fun read(text: String, defaultZone: TimeZone = TimeZone.getDefault()): List<IcsEvent> {
        val events = mutableListOf<IcsEvent>()
        var current: MutableList<ContentLine>? = null
        var nesting = 0
        for (line in ContentLineParser.lines(text)) {
            when {
                // A new BEGIN:VEVENT starts a fresh block and resets depth, dropping any earlier
                // block that never reached its END.
                line.name == "BEGIN" && line.value.equals("VEVENT", ignoreCase = true) -> {
                    current = mutableListOf()
                    nesting = 0
                }
                // Lines outside any VEVENT are ignored.
                current == null -> Unit
                // Nested components such as VALARM raise the depth so their properties are not
                // taken as the event's own.
                line.name == "BEGIN" -> nesting++
                line.name == "END" && line.value.equals("VEVENT", ignoreCase = true) -> {
                    // A block whose DTSTART is missing or unparseable yields null and is skipped.
                    event(current, defaultZone)?.let { events += it }
                    current = null
                }
                line.name == "END" -> nesting--
                nesting == 0 -> current.add(line)
            }
        }
        return events
    }

    private fun event(lines: List<ContentLine>, defaultZone: TimeZone): IcsEvent? {
        val start = lines.firstOrNull { it.name == "DTSTART" } ?: return null
        // A bare eight-character value counts as all-day even without VALUE=DATE.
        val allDay = start.params["VALUE"].equals("DATE", ignoreCase = true) ||
            start.value.trim().length == 8
        val dtstartTzid = start.params["TZID"]
        val startMs = time(start, defaultZone) ?: return null
        val end = lines.firstOrNull { it.name == "DTEND" }
            ?.let { time(it, defaultZone) }
        return IcsEvent(
            uid = eventText(lines, "UID"),
            title = eventText(lines, "SUMMARY"),
            description = eventText(lines, "DESCRIPTION"),
            location = eventText(lines, "LOCATION"),
            startMs = startMs,
            endMs = end,
            duration = lines.firstOrNull { it.name == "DURATION" }?.value?.trim()?.takeIf { it.isNotEmpty() },
            allDay = allDay,
            timeZone = if (allDay) "UTC" else dtstartTzid ?: if (start.value.trim().endsWith("Z")) "UTC" else defaultZone.id,
            rrule = lines.firstOrNull { it.name == "RRULE" }?.value?.trim()?.takeIf { it.isNotEmpty() },
            rdate = eventJoined(lines, "RDATE"),
            exdate = eventJoined(lines, "EXDATE"),
        )
    }

    /**
     * Only the first occurrence is kept, after unescaping; blank text becomes null.
     */
    private fun eventText(lines: List<ContentLine>, name: String): String? =
        lines.firstOrNull { it.name == name }
            ?.let { ContentLineParser.unescape(it.value).trim().takeIf(String::isNotEmpty) }

    private fun eventJoined(lines: List<ContentLine>, name: String): String? =
        lines.filter { it.name == name }.joinToString("\n") { it.value.trim() }.takeIf(String::isNotEmpty)

    /** Epoch millis for a DTSTART/DTEND line, or null if it isn't a well-formed date/date-time. */
    internal fun time(line: ContentLine, defaultZone: TimeZone): Long? {
        val raw = line.value.trim()
        // Z and date-only values ignore TZID; an unrecognised TZID resolves to GMT under
        // TimeZone.getTimeZone.
        val zone = when {
            raw.endsWith("Z") -> TimeZone.getTimeZone("UTC")
            raw.length == 8 -> TimeZone.getTimeZone("UTC") // all-day: date only, no offset
            else -> line.params["TZID"]?.let(TimeZone::getTimeZone) ?: defaultZone
        }
        // Length without Z picks the shape: 8 is a date, 13 adds hours and minutes, 15 adds
        // seconds.
        val pattern = when (raw.removeSuffix("Z").length) {
            8 -> "yyyyMMdd"
            13 -> "yyyyMMdd'T'HHmm"
            15 -> "yyyyMMdd'T'HHmmss"
            else -> return null // DATE-list or unknown local shape
        }
        return runCatching {
            SimpleDateFormat(pattern, Locale.US).apply {
                timeZone = zone
                // Strict parsing rejects out-of-range fields, such as month 13, instead of rolling
                // them over.
                isLenient = false
            }.parse(raw.removeSuffix("Z"))?.time
        }.getOrNull()
    }

}
