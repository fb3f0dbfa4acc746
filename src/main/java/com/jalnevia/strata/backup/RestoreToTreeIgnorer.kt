package com.jalnevia.strata.backup

/**
 * A byte-count observer that ignores the counts.
 */
internal object RestoreToTreeIgnorer : (Long) -> Unit {
    /**
     * Keeps no state, so one shared instance serves every caller.
     */
    override fun invoke(totalBytes: Long) = Unit
}
