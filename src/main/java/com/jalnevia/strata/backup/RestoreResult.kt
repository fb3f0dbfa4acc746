package com.jalnevia.strata.backup

/**
 * What a restore run recovered: the counts, any per-item failures, and the recovered files worth
 * opening in the user's own apps.
 *
 * @property restored items restored.
 * @property skipped items left alone.
 * @property errors per-item failures.
 * @property toOpen the recovered files worth opening in the user's own apps — see [OpenableFile].
 * @property savedTo where recovered files were saved (display strings).
 * @property resumed items already restored by an earlier, interrupted attempt.
 * @property errorCount how many items failed; defaults to the size of [errors].
 */
data class RestoreResult(
    val restored: Int,
    val skipped: Int,
    val errors: List<EntryError>,
    val toOpen: List<OpenableFile>,
    val savedTo: List<String>,
    val resumed: Int = 0,
    val errorCount: Int = errors.size,
    val archives: Map<String, String> = emptyMap(),
    val written: List<String> = emptyList(),
    val onStrata: Int = 0,
)
