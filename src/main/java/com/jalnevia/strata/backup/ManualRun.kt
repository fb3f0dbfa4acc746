package com.jalnevia.strata.backup

/**
 * One manual backup run: enqueue [uniqueName] for [destinationId]. [unmetered] means the run
 * needs an unmetered network; [useMobileData] means a WiFi-only destination may use mobile data
 * for this attempt.
 */
data class ManualRun(
    val destinationId: String,
    val uniqueName: String,
    val unmetered: Boolean,
    val useMobileData: Boolean,
)
