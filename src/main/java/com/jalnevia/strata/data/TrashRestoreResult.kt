package com.jalnevia.strata.data

/**
 * Outcome of one restore batch: `restored` and `conflicts` as pairs, and the `missing` entries.
 */
data class TrashRestoreResult(
    val restored: List<Pair<String, String>>,
    val conflicts: List<Pair<String, String>>,
    val missing: List<String>,
)
