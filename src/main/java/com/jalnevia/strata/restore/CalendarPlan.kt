/*
 * Holds the planned event inserts and the number of events skipped as duplicates.
 */
package com.jalnevia.strata.restore

data class CalendarPlan(
    val inserts: List<Map<String, Any>>,
    val skipped: Int,
)
