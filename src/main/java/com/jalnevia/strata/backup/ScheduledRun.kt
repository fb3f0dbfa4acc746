package com.jalnevia.strata.backup

/** A recorded one-time backup target for one destination. */
data class ScheduledRun(val key: String, val targetMs: Long)
