package com.jalnevia.strata.ui.backup

/** A backup category and how its last run went. */
data class CategoryRow(
    val set: String,
    val label: String,
    val files: Long,
    val bytes: Long,
    /** Time of the last successful run, or null if there was none. */
    val lastSuccessAt: Long?,
    /** The last run's error, if it failed. */
    val error: String?,
)
