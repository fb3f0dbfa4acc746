package com.jalnevia.strata.backup

import com.google.gson.JsonObject

/**
 * The `device_info` document: what a device reports about itself.
 *
 * @param deviceId    the stable per-device id.
 * @param kind        device kind token, `phone` by default.
 * @param features    device features — an empty JSON object when none are advertised.
 */
data class DeviceInfo(
    val deviceId: String,
    val name: String,
    val platform: String = "android",
    val kind: String = "phone",
    val manufacturer: String = "",
    val model: String = "",
    val osVersion: String = "",
    val clientVersion: String = "",
    val features: JsonObject = JsonObject(),
) {
    /** The document form, without [features]. */
    fun toDocumentJson(): JsonObject = JsonObject().apply {
        // These keys match what fromJson reads, so a document round-trips apart from features.
        addProperty("device_id", deviceId)
        addProperty("name", name)
        addProperty("platform", platform)
        addProperty("kind", kind)
        addProperty("manufacturer", manufacturer)
        addProperty("model", model)
        addProperty("os_version", osVersion)
        addProperty("client_version", clientVersion)
    }

    /** The register form: the document plus [features]. */
    fun toRegisterJson(): JsonObject = toDocumentJson().apply { add("features", features) }

    companion object {
        /**
         * Reads a device document; absent fields fall back to the defaults, and a missing
         * or non-object `features` to an empty object.
         */
        fun fromJson(o: JsonObject): DeviceInfo {
            // A features value that is not an object, such as an array or null, is dropped instead
            // of failing the read.
            val features = o.get("features")?.takeIf { it.isJsonObject }?.asJsonObject

            // Fallbacks mirror the constructor defaults. device_id and name have no constructor
            // default, so when absent they become empty strings.
            return DeviceInfo(
                deviceId = o.str("device_id") ?: "",
                name = o.str("name") ?: "",
                platform = o.str("platform") ?: "android",
                kind = o.str("kind") ?: "phone",
                manufacturer = o.str("manufacturer") ?: "",
                model = o.str("model") ?: "",
                osVersion = o.str("os_version") ?: "",
                clientVersion = o.str("client_version") ?: "",
                features = features ?: JsonObject(),
            )
        }
    }
}
