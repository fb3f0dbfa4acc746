package com.jalnevia.strata.identity

import com.google.gson.JsonObject

/** The restore hint as read by [RestoreHintFiles.read]. */
data class RestoreHintData(
    val serverUrl: String,
    val username: String,
    val deviceId: String?,
    val deviceName: String?,
    val fingerprint: String?,
    val destinations: List<JsonObject>,
    val writtenAtMs: Long,
) {
    /**
     * Built anew on each access from deviceId, fingerprint and deviceName; never stored.
     */
    val identity: HintIdentity
        get() = HintIdentity(deviceId, fingerprint, deviceName)
}
