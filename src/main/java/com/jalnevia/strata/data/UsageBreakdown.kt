/*
 * Groups five Long usage figures, of which only history may be null.
 */
package com.jalnevia.strata.data

data class UsageBreakdown(
    val drive: Long, val mirror: Long, val history: Long?, val versions: Long, val trash: Long,
)
