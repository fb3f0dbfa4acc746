package com.jalnevia.strata.backup

/**
 * Shared day math for the surfaces, so they agree on one definition of stale
 * and overdue.
 */
object SurfaceRules {

    private const val DAY_MS = 24L * 60 * 60 * 1000
    const val STALE_MS = 15 * 60 * 1000L

    /**
     * The running state, or null once it is older than the staleness threshold
     * and so belongs to a run that is no longer reporting.
     */
    fun running(state: RunningState?, nowMs: Long): RunningState? =
        state?.takeIf { nowMs - it.updatedAt < STALE_MS }

    /**
     * The age of the last success, in whole days, or null while it is still
     * inside the tolerated gap or there has never been one.
     *
     * The smallest entry of [overdueDays] is where this starts counting.
     */
    fun overdueDays(lastSuccessAt: Long?, nowMs: Long, overdueDays: List<Int>): Int? {
        val last = lastSuccessAt ?: return null
        val days = ((nowMs - last) / DAY_MS).toInt()
        val threshold = overdueDays.minOrNull() ?: return null
        return days.takeIf { it >= threshold }
    }

    /** How long the picture stands before it re-reads itself. */
    const val REFRESH_MS = 60_000L

    /** Whether at least [REFRESH_MS] has passed since the last refresh. */
    fun shouldRefresh(lastRefreshAt: Long, nowMs: Long): Boolean =
        nowMs - lastRefreshAt >= REFRESH_MS
}
