package com.jalnevia.strata.restore

/**
 * One unfolded content line of a vCard or iCalendar text: the property [name] (uppercased, group
 * dropped), its [params] (names uppercased, values unquoted) and the raw, still escaped [value].
 */
data class ContentLine(
    val name: String,
    val params: Map<String, String>,
    val value: String,
)
