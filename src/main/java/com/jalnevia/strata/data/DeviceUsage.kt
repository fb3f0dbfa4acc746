package com.jalnevia.strata.data

/** One device's share of the storage used, from storage/usage.runic. */
data class DeviceUsage(val deviceId: String, val name: String, val bytes: Long)
