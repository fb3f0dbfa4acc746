/*
 * One media row's volume, optional generation and modification time.
 */
package com.jalnevia.strata.backup

data class MediaFacts(
    val volume: String,
    val generation: Long?,
    val dateModified: Long
)
