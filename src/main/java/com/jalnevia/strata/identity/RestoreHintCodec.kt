package com.jalnevia.strata.identity

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.jalnevia.strata.backup.DestinationConfig

/**
 * Codec for the cleartext `nb_restore_hint.json`.
 *
 * Destination blobs are sanitized to a strict allowlist ([DESTINATION_KEYS]),
 * so no other field, secret or not, is carried through the file.
 */
object RestoreHintCodec {

    const val VERSION = 1
    const val FILE_NAME = "nb_restore_hint.json"
    const val STRATA_KIND = "strata"

    /** The ONLY keys allowed in a recorded destination blob. */
    val DESTINATION_KEYS: Set<String> = setOf(
        "id", "kind", "label", "webdav_url", "webdav_user", "encrypted", "sets",
        "schedule_enabled", "interval_hours", "wifi_only", "charging_only",
        "auto_photos", "retention", "created_at", "format", "backup_hour",
        "media_folders", "synced_accounts",
    )

    /** Strip a destination blob down to [DESTINATION_KEYS] (drops any other key). */
    fun sanitizeDestination(o: JsonObject): JsonObject {
        val out = JsonObject()
        for ((key, value) in o.entrySet()) {
            // deepCopy keeps the returned blob independent of the input, so later edits to either
            // do not affect the other.
            if (key in DESTINATION_KEYS) out.add(key, value.deepCopy())
        }
        return out
    }

    fun toJson(hint: RestoreHintData): JsonObject {
        val o = JsonObject()
        o.addProperty("version", VERSION)
        o.addProperty("server_url", hint.serverUrl)
        o.addProperty("username", hint.username)
        hint.deviceId?.let { o.addProperty("device_id", it) }
        hint.deviceName?.let { o.addProperty("device_name", it) }
        hint.fingerprint?.let { o.addProperty("fingerprint", it) }
        val arr = JsonArray()
        // Blobs are filtered on write as well as on read, so the file only ever holds allowlisted
        // keys.
        hint.destinations.forEach { arr.add(sanitizeDestination(it)) }
        o.add("destinations", arr)
        o.addProperty("written_at", hint.writtenAtMs)
        return o
    }

    fun fromJson(o: JsonObject): RestoreHintData? {
        // Any version other than exactly VERSION, including a missing one, rejects the whole hint.
        val version = o.get("version")?.takeIf { it.isJsonPrimitive }?.asInt
        if (version != VERSION) return null
        val serverUrl = o.get("server_url")?.takeIf { it.isJsonPrimitive }?.asString
            ?.takeIf { it.isNotEmpty() } ?: return null
        // An absent username reads as empty, while an empty device id, device name or fingerprint
        // reads as null; toJson omits them when null.
        val username = o.get("username")?.takeIf { it.isJsonPrimitive }?.asString ?: ""
        val deviceId = o.get("device_id")?.takeIf { it.isJsonPrimitive }?.asString
            ?.takeIf { it.isNotEmpty() }
        val deviceName = o.get("device_name")?.takeIf { it.isJsonPrimitive }?.asString
            ?.takeIf { it.isNotEmpty() }
        val fingerprint = o.get("fingerprint")?.takeIf { it.isJsonPrimitive }?.asString
            ?.takeIf { it.isNotEmpty() }
        // Array entries that are not objects are dropped instead of failing the whole hint.
        val destinations = o.get("destinations")?.takeIf { it.isJsonArray }?.asJsonArray
            ?.mapNotNull { el -> el.takeIf { it.isJsonObject }?.asJsonObject?.let { sanitizeDestination(it) } }
            ?: emptyList()
        val writtenAt = o.get("written_at")?.takeIf { it.isJsonPrimitive }?.asLong ?: 0L
        return RestoreHintData(
            serverUrl,
            username,
            deviceId,
            deviceName,
            fingerprint,
            destinations,
            writtenAt,
        )
    }

    /** kind=strata destination configs from the hint; blobs that fail to parse are skipped. */
    fun strataDestinations(hint: RestoreHintData): List<DestinationConfig> =
        hint.destinations
            .filter { it.get("kind")?.takeIf { e -> e.isJsonPrimitive }?.asString == STRATA_KIND }
            .mapNotNull { runCatching { DestinationConfig.fromJson(it) }.getOrNull() }
}
