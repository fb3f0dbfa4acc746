/*
 * Turns server JSON into a ClientConfig in which every field has a fallback. parse rejects
 * unreadable text, a non-object root or an error status, then passes the object to fromJson.
 * fromJson reads each section through small typed accessors (obj, prim, bool, int, long, string,
 * strings, numbers) that return null for a missing or wrongly typed value, so an elvis falls back
 * to the matching field of a default-built instance. Range checks, set merging and folder
 * normalization run after reading and reject bad values rather than failing the whole config.
 */
package com.jalnevia.strata.data

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive

/** Server-driven client configuration. */
data class ClientConfig(
    val version: Int = 1,
    val features: ClientFeatures = ClientFeatures(),
    val limits: ClientLimits = ClientLimits(),
    val defaults: ClientDefaults = ClientDefaults(),
    val update: ClientUpdate = ClientUpdate(),
    val notices: List<ClientNotice> = emptyList(),
    /** Optional HTTP(S) upgrade URL; null when absent or not an HTTP(S) URL. */
    val upgradeUrl: String? = null,
) {
    companion object {
        /**
         * One shared instance built entirely from constructor defaults.
         */
        val DEFAULT = ClientConfig()

        /**
         * Returns null for malformed JSON, for a root that is not an object (for example a
         * top-level array), or for an error response. Otherwise it returns whatever fromJson
         * builds.
         */
        fun parse(text: String): ClientConfig? {
            val root = runCatching { JsonParser.parseString(text) }.getOrNull()
                ?.takeIf { it.isJsonObject }?.asJsonObject ?: return null
            // The comparison with true treats an absent status as not an error. A numeric status
            // becomes its text, so only the string "error" matches. {"status":"error","version":2}
            // yields null even though other fields are present.
            if (root.get("status")?.let { it.isJsonPrimitive && it.asString == "error" } == true) return null
            return fromJson(root)
        }

        /** Builds a config from a JSON object. Every missing or invalid value falls back to its
         *  default; a section that is not an object is treated as if it was omitted. */
        fun fromJson(root: JsonObject): ClientConfig {
            // A section that is missing or not an object becomes null. Every accessor below
            // accepts a null parent and returns null, so all fields of that section take defaults.
            val features = obj(root, "features")
            val limits = obj(root, "limits")
            val defaults = obj(root, "defaults")
            val update = obj(root, "update")
            // These default instances supply the fallback for each field, so fromJson needs no
            // copy of the default values.
            val feat = ClientFeatures()
            val lim = ClientLimits()
            val def = ClientDefaults()
            // Out-of-range values are rejected, not clamped (backup_hour 24 keeps the default),
            // except rollout_percent, which is clamped (150 becomes 100, -5 becomes 0). For
            // overdue_days [7, 3.9, 0, 7], toInt gives 7, 3, 0, 7; the filter drops 0, distinct
            // keeps 7, 3 and sorting gives [3, 7]. For quota_warning [0.9, 1.5, 0.8], the result
            // is [0.8, 0.9].
            return ClientConfig(
                version = int(root, "version") ?: 1,
                features = ClientFeatures(
                    backup = bool(features, "backup") ?: feat.backup,
                    ondemand = bool(features, "ondemand") ?: feat.ondemand,
                    freeUpSpace = bool(features, "free_up_space") ?: feat.freeUpSpace,
                    nodes = bool(features, "nodes") ?: feat.nodes,
                    whatsapp = bool(features, "whatsapp") ?: feat.whatsapp,
                    formats = strings(features, "formats") ?: feat.formats,
                    destinations = strings(features, "destinations") ?: feat.destinations,
                    trashV2 = bool(features, "trash_v2") ?: feat.trashV2,
                    versions = bool(features, "versions") ?: feat.versions,
                    deltaSnapshots = bool(features, "delta_snapshots") ?: feat.deltaSnapshots,
                    continuousBackup = bool(features, "continuous_backup") ?: feat.continuousBackup,
                    summary = bool(features, "summary") ?: feat.summary,
                    push = bool(features, "push") ?: feat.push,
                    events = bool(features, "events") ?: feat.events,
                    rewind = bool(features, "rewind") ?: feat.rewind,
                    restoreToDrive = bool(features, "restore_to_drive") ?: feat.restoreToDrive,
                    adopt = bool(features, "adopt") ?: feat.adopt,
                    timeline = bool(features, "timeline") ?: feat.timeline,
                    organize = bool(features, "organize") ?: feat.organize,
                ),
                limits = ClientLimits(
                    maxBlock = long(limits, "max_block") ?: lim.maxBlock,
                    maxBatchBytes = long(limits, "max_batch_bytes") ?: lim.maxBatchBytes,
                    maxQuery = int(limits, "max_query") ?: lim.maxQuery,
                    maxEntriesPerCall = int(limits, "max_entries_per_call") ?: lim.maxEntriesPerCall,
                    parallelMetered = int(limits, "parallel_metered") ?: lim.parallelMetered,
                    parallelUnmetered = int(limits, "parallel_unmetered") ?: lim.parallelUnmetered,
                    // block_cache_bytes may be a plain number or an object with an "android" entry.
                    blockCacheBytes = when (val v = limits?.get("block_cache_bytes")) {
                        // JSON null counts as absent. The object form reads only its "android"
                        // entry. The primitive branch uses asLong directly, not long(), so a
                        // numeric string such as "123" is accepted. "abc" or true fails inside
                        // runCatching and falls back to the default.
                        null, is JsonNull -> null
                        is JsonObject -> long(v, "android")
                        is JsonPrimitive -> runCatching { v.asLong }.getOrNull()
                        else -> null
                    } ?: lim.blockCacheBytes,
                    continuousMinIntervalS = int(limits, "continuous_min_interval_s")?.takeIf { it >= 1 }
                        ?: lim.continuousMinIntervalS,
                    liveDebounceS = int(limits, "live_debounce_s")?.takeIf { it >= 1 }
                        ?: lim.liveDebounceS,
                    liveMaxDelayS = int(limits, "live_max_delay_s")?.takeIf { it >= 1 }
                        ?: lim.liveMaxDelayS,
                    pushWaitS = int(limits, "push_wait_s")?.takeIf { it >= 0 }
                        ?: lim.pushWaitS,
                    timelinePage = int(limits, "timeline_page")?.takeIf { it >= 1 }
                        ?: lim.timelinePage,
                ),
                defaults = ClientDefaults(
                    // Only a valid hour/interval applies.
                    backupHour = int(defaults, "backup_hour")?.takeIf { it in 0..23 } ?: def.backupHour,
                    wifiOnly = bool(defaults, "wifi_only") ?: def.wifiOnly,
                    chargingOnly = bool(defaults, "charging_only") ?: def.chargingOnly,
                    retention = int(defaults, "retention")?.takeIf { it >= 1 } ?: def.retention,
                    changesPollSeconds = int(defaults, "changes_poll_seconds")?.takeIf { it >= 1 }
                        ?: def.changesPollSeconds,
                    sets = parseSets(defaults?.get("sets")) ?: def.sets,
                    autoPhotos = bool(defaults, "auto_photos") ?: def.autoPhotos,
                    continuousBackup = bool(defaults, "continuous_backup") ?: def.continuousBackup,
                    mediaFolders = strings(defaults, "media_folders")
                        ?.let { normalizeFolders(it) }?.takeIf { it.isNotEmpty() } ?: def.mediaFolders,
                    // Invalid thresholds are dropped; an empty result keeps the default.
                    overdueDays = numbers(defaults, "overdue_days")
                        ?.map { it.toInt() }?.filter { it >= 1 }?.distinct()?.sorted()
                        ?.takeIf { it.isNotEmpty() } ?: def.overdueDays,
                    quotaWarning = numbers(defaults, "quota_warning")
                        ?.filter { it > 0.0 && it <= 1.0 }?.distinct()?.sorted()
                        ?.takeIf { it.isNotEmpty() } ?: def.quotaWarning,
                    pauseOnMetered = bool(defaults, "pause_on_metered") ?: def.pauseOnMetered,
                    pauseOnBatterySaver = bool(defaults, "pause_on_battery_saver") ?: def.pauseOnBatterySaver,
                ),
                update = ClientUpdate(
                    string(update, "latest"),
                    string(update, "min_supported"),
                    bool(update, "auto_install") ?: true,
                    (int(update, "rollout_percent") ?: 100).coerceIn(0, 100),
                ),
                notices = root["notices"]?.takeIf { it.isJsonArray }?.asJsonArray?.mapNotNull { el ->
                    val o = el.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
                    // A notice without an id or text is dropped.
                    val id = string(o, "id")?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
                    // A blank text drops the notice just like a missing one. A number is read as
                    // its text by string().
                    val body = string(o, "text")?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
                    // Severity is taken as given, with "info" when absent. A missing until stays
                    // null.
                    ClientNotice(id, string(o, "severity") ?: "info", body, string(o, "until"))
                } ?: emptyList(),
                // Only an HTTP(S) URL is kept.
                upgradeUrl = string(root, "upgrade_url")?.trim()
                    ?.takeIf { it.startsWith("https://") || it.startsWith("http://") },
            )
        }

        /** Normalizes folder names to "name/": surrounding whitespace and slashes are trimmed,
         *  empty names and names containing ".." are dropped, duplicates are removed and
         *  the original order is kept. */
        fun normalizeFolders(folders: List<String>): List<String> = folders
            .map { it.trim().trim('/') }
            .filter { it.isNotEmpty() && !it.contains("..") }
            .map { "$it/" }
            .distinct()

        /** Accepts either an array of names (stored as the "android" set) or an object of
         *  named sets; both are merged over the default sets. */
        private fun parseSets(element: JsonElement?): Map<String, List<String>>? = when {
            // Absence or JSON null yields null, so the caller uses def.sets.
            element == null || element.isJsonNull -> null
            // A bare array replaces or adds only the "android" key and keeps the other default
            // sets.
            element.isJsonArray -> ClientDefaults.DEFAULT_SETS +
                ("android" to names(element.asJsonArray))
            // A string, number or boolean for sets is ignored entirely.
            !element.isJsonObject -> null
            else -> {
                // toMutableMap copies the defaults, so the shared DEFAULT_SETS map is never
                // modified.
                val acc = ClientDefaults.DEFAULT_SETS.toMutableMap()
                // An entry whose value is not an array is skipped, so that key keeps its default.
                // An object with no array entries still returns the default sets rather than null.
                for ((key, value) in element.asJsonObject.entrySet())
                    // An empty array overrides the default with an empty list for that key.
                    if (value.isJsonArray) acc[key] = names(value.asJsonArray)
                acc
            }
        }

        /**
         * Names are trimmed before deduplication and first-seen order is kept, so ["a", " a ", "",
         * 3] becomes ["a", "3"]. A numeric element is taken as its text.
         */
        private fun names(array: JsonArray): List<String> = array
            .mapNotNull { el -> el.takeIf { it.isJsonPrimitive }?.asString?.trim()?.takeIf { n -> n.isNotEmpty() } }
            .distinct()

        /**
         * Takes a non-null parent because it is only called on the root object.
         */
        private fun obj(parent: JsonObject, name: String): JsonObject? =
            parent[name]?.takeIf { it.isJsonObject }?.asJsonObject

        /**
         * Filters out objects, arrays and JSON null, so each scalar accessor below sees only a
         * primitive or null.
         */
        private fun prim(parent: JsonObject?, name: String): JsonElement? =
            parent?.get(name)?.takeIf { it.isJsonPrimitive }

        /**
         * Only a real JSON boolean counts. The string "true" yields null and so the default.
         */
        private fun bool(parent: JsonObject?, name: String): Boolean? =
            prim(parent, name)?.takeIf { it.asJsonPrimitive.isBoolean }?.asBoolean

        /**
         * Reads through long so an out-of-range value is discarded rather than wrapped. For
         * example, 3000000000 yields null and the default applies.
         */
        private fun int(parent: JsonObject?, name: String): Int? =
            long(parent, name)?.takeIf { it in Int.MIN_VALUE..Int.MAX_VALUE }?.toInt()

        /**
         * Unlike the block_cache_bytes branch, a numeric string is rejected here because isNumber
         * must hold. runCatching covers a failed conversion.
         */
        private fun long(parent: JsonObject?, name: String): Long? =
            prim(parent, name)?.takeIf { it.asJsonPrimitive.isNumber }
                ?.let { runCatching { it.asLong }.getOrNull() }

        /**
         * Any primitive is accepted and converted to text, so 5 becomes "5" and true becomes
         * "true".
         */
        private fun string(parent: JsonObject?, name: String): String? =
            prim(parent, name)?.asString

        /**
         * Non-primitive elements are dropped and nothing is trimmed. An empty array gives an empty
         * list, which for formats and destinations overrides the default, since only null falls
         * back.
         */
        private fun strings(parent: JsonObject?, name: String): List<String>? =
            parent?.get(name)?.takeIf { it.isJsonArray }?.asJsonArray
                ?.mapNotNull { el -> el.takeIf { it.isJsonPrimitive }?.asString }

        /**
         * Non-numeric elements are dropped. An array with no numbers gives an empty list, which
         * the callers then replace with the default through isNotEmpty.
         */
        private fun numbers(parent: JsonObject?, name: String): List<Double>? =
            parent?.get(name)?.takeIf { it.isJsonArray }?.asJsonArray
                ?.mapNotNull { el ->
                    el.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }
                        ?.let { it.asDouble }
                }
    }
}
