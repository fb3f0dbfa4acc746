/*
 * Bundles a page of timeline items with per-month counts and a nullable next-page cursor.
 */
package com.jalnevia.strata.data

data class TimelinePage(
    val items: List<TimelineItem>,
    val months: List<TimelineMonth>,
    val nextCursor: String?,
)
