package com.jalnevia.strata.backup

/**
 * Pure decisions for a manual backup: which destinations to run, whether each needs an
 * unmetered network, and the resulting outcome.
 */
object ManualRunPolicy {

    /**
     * The runs to enqueue for a manual backup. [destinationId] == null → every destination in
     * [configs]; otherwise just that one. A WiFi-only destination needs an unmetered network
     * unless [useMobileData] is set.
     */
    fun plan(
        configs: List<DestinationConfig>,
        destinationId: String?,
        useMobileData: Boolean = false,
    ): List<ManualRun> =
        configs
            .filter { destinationId == null || it.id == destinationId }
            .map {
                // The bypass applies only to WiFi-only destinations, so unmetered and
                // useMobileData are never both true. An unmatched destinationId yields an empty
                // plan.
                val bypassWifiOnly = useMobileData && it.wifiOnly
                ManualRun(
                    destinationId = it.id,
                    uniqueName = BackupWorkNames.manualName(it.id),
                    unmetered = it.wifiOnly && !bypassWifiOnly,
                    useMobileData = bypassWifiOnly,
                )
            }

    /** The user-facing outcome for one [run], given whether its unique work is [alreadyQueued]. */
    fun outcome(
        run: ManualRun,
        alreadyQueued: Boolean,
        onUnmeteredNetwork: Boolean,
    ): ManualRunOutcome = when {
        // This is checked first, so a queued run reports ALREADY_QUEUED even when it is off WiFi.
        alreadyQueued -> ManualRunOutcome.ALREADY_QUEUED
        run.unmetered && !onUnmeteredNetwork -> ManualRunOutcome.WAITING_FOR_WIFI
        else -> ManualRunOutcome.STARTED
    }
}
