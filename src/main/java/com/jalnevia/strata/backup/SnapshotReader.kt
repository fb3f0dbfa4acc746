package com.jalnevia.strata.backup

/** Read-only access to the backup tree. */
interface SnapshotReader {
  /** Short description of this reader. */
  val description: String

  suspend fun listDevices(): List<DeviceRecord>

  /**
   * Summaries of the snapshots stored under one device.
   */
  suspend fun listSnapshots(deviceId: String): List<SnapshotSummary>

  /** Entries of one set within a snapshot, or of every set when [set] is null. */
  suspend fun readEntries(deviceId: String, snapshotId: String, set: String?): List<BackupEntry>
}
