package com.jalnevia.strata.backup

/**
 * The scheduling inputs of one job; [encode] gives the stable string that is
 * recorded alongside the queued target.
 */
data class ScheduleKey(
    val hour: Int,
    val intervalHours: Int,
    val constraints: ConstraintSpec,
) {
    /**
     * Covers every input, so changing hour, interval or any constraint makes decide see the queued
     * job as stale.
     */
    fun encode(): String =
        "v1;h=$hour;i=$intervalHours;u=${bit(constraints.unmetered)};" +
            "c=${bit(constraints.charging)};d=${bit(constraints.idle)};" +
            "b=${bit(constraints.batteryNotLow)}"

    private fun bit(value: Boolean): Int = if (value) 1 else 0
}
