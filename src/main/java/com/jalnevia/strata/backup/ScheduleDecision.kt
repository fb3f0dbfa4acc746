package com.jalnevia.strata.backup

/** What `decide` tells the caller to do with the queued scheduled work. */
sealed class ScheduleDecision {

    /** Currently running, or the queued request still matches — leave it alone. */
    object Keep : ScheduleDecision()

    /** (Re-)queue the one-time job to fire at [atMs]. */
    data class Enqueue(val atMs: Long) : ScheduleDecision()
}
