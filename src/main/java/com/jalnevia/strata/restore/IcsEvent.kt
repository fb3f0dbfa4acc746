package com.jalnevia.strata.restore

/**
 * One `VEVENT` parsed out of an `.ics` file.
 *
 * [rrule], [rdate] and [exdate] keep the raw ICS text of those properties; multiple `RDATE` or
 * `EXDATE` lines are joined with newlines.
 *
 * [timeZone] is `DTSTART`'s `TZID` parameter, `"UTC"` for all-day or `Z` values, and the default
 * zone's id for floating values.
 */
data class IcsEvent(
    val uid: String?,
    val title: String?,
    val description: String?,
    val location: String?,
    val startMs: Long,
    val endMs: Long?,
    val duration: String?,
    val allDay: Boolean,
    val timeZone: String?,
    val rrule: String?,
    val rdate: String?,
    val exdate: String?,
)
