/*
 * Bundles quota, per-device health, recent snapshots keyed by string and attention items, with an
 * optional generation time.
 */
package com.jalnevia.strata.data

import com.jalnevia.strata.backup.SnapshotSummary

data class BackupSummary(
    val generatedAt: Long?,
    val quota: StorageUsage?,
    val devices: List<DeviceHealth>,
    val recent: Map<String, List<SnapshotSummary>>,
    val attention: List<Attention>,
)
