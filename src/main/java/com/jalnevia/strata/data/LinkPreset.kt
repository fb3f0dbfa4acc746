/*
 * Pairs a label with a required ttl_seconds value; neither is nullable.
 */
package com.jalnevia.strata.data

data class LinkPreset(
    val label: String,
    val ttl_seconds: Long,
)
