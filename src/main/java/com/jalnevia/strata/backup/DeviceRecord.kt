package com.jalnevia.strata.backup

data class DeviceRecord(
    val deviceId: String,
    val name: String,
    val platform: String,
    val kind: String,
    val model: String,
    val lastSnapshot: SnapshotSummary?,
    val snapshotCount: Int,
)
