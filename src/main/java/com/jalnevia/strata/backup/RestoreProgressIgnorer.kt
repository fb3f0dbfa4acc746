package com.jalnevia.strata.backup

/**
 * A [RestoreProgress] handler that ignores the reports, for a caller that does not
 * follow the live progress.
 */
object RestoreProgressIgnorer : (RestoreProgress) -> Unit {
    /**
     * Keeps no state, so one shared instance serves every restore.
     */
    override fun invoke(progress: RestoreProgress) = Unit
}
