package com.jalnevia.strata.data

/** Item count for one month of the timeline. */
data class TimelineMonth(val month: String, val count: Int)
