/*
 * Holds a backup run's device, snapshot, status and nullable finish time.
 */
package com.jalnevia.strata.data

data class FinishedBackup(
    val deviceId: String,
    val snapshotId: String,
    val status: String,
    val finishedAt: String?,
)
