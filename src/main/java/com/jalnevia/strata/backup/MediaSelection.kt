/*
 * Turns a column, threshold and comparison into a clause, e.g. "generation_modified > ?".
 */
package com.jalnevia.strata.backup

data class MediaSelection(
    val column: String,
    val threshold: Long,
    val inclusive: Boolean
) {
    val clause: String get() = "$column ${if (inclusive) ">=" else ">"} ?"
}
