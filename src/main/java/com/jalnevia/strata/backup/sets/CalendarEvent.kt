package com.jalnevia.strata.backup.sets

/** One event, columns pulled straight from CalendarContract. */
data class CalendarEvent(
    val uid: String,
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
    val exrule: String?,
    val exdate: String?,
    val calendarName: String?,
)
