package com.jalnevia.strata.data

import com.jalnevia.strata.backup.SnapshotSummary

/** One backed-up device as the backup summary reports it. Times are epoch millis. */
data class DeviceHealth(
    val deviceId: String,
    val name: String,
    val platform: String,
    val kind: String,
    val model: String,
    val health: String?,
    val lastAttempt: SnapshotSummary?,
    val lastSuccess: SnapshotSummary?,
    val lastSnapshot: SnapshotSummary?,
    val overdueSince: Long?,
    val expectedIntervalSecs: Long?,
    val consecutiveFailures: Int,
    val sets: List<SetState>,
    val oldestRestorePointAt: Long?,
    val totalRestorePoints: Int?,
    val removed: Boolean,
    val snapshotCount: Int,
    val lastSeenAt: Long?,
)
