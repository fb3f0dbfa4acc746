package com.jalnevia.strata.account.pim

/**
 * The parsed fields of a calendar event.
 *
 * @param uid the event UID.
 * @param title the summary (title), if present.
 * @param description the description/notes, if present.
 * @param location the location, if present.
 * @param startMs the start in epoch milliseconds.
 * @param endMs the end in epoch milliseconds, if present.
 * @param duration the DURATION value, if present.
 * @param allDay whether the event is all-day.
 * @param timeZone the time zone id, if any.
 * @param rrule the RRULE value, if present.
 * @param rdate the RDATE value, if present.
 * @param exdate the EXDATE value, if present.
 * @param extraLines lines not modelled as fields.
 * @param otherComponents other component blocks.
 */
public data class PimEvent(
    val uid: String,
    val title: String? = null,
    val description: String? = null,
    val location: String? = null,
    val startMs: Long,
    val endMs: Long? = null,
    val duration: String? = null,
    val allDay: Boolean = false,
    val timeZone: String? = null,
    val rrule: String? = null,
    val rdate: String? = null,
    val exdate: String? = null,
    val extraLines: List<String> = emptyList(),
    val otherComponents: List<String> = emptyList(),
)
