package com.jalnevia.strata.ui.backup

/** One family device as shown on the dashboard. */
data class DeviceRow(
    val deviceId: String,
    val name: String,
    val thisPhone: Boolean,
    val health: String?,
    val lastSuccessAt: Long?,
    val bytes: Long?,
    val snapshotCount: Int,
)
