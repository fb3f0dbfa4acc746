/*
 * Holds usage against a limit, with warning and critical thresholds, per-device usage, and trash
 * and version sizes.
 */
package com.jalnevia.strata.data

data class StorageUsage(
    val limit: Long,
    val used: Long,
    val state: String,
    val warning: Double,
    val critical: Double,
    val breakdown: UsageBreakdown?,
    val devices: List<DeviceUsage>,
    val trashBytes: Long,
    val versionsBytes: Long,
    val staleDevices: List<String>
) {
    /**
     * A zero or negative limit counts as unlimited, so a limit of 0 or -1 gives true.
     */
    val unlimited: Boolean
        get() = limit <= 0
}
