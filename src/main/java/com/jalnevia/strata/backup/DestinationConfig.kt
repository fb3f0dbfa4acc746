/*
 * Holds the settings for one backup destination and converts them to and from a Gson JsonObject
 * with snake_case keys. toJson writes every field, and leaves out the optional strings and
 * media_folders when they are null. fromJson fills each missing key with the same default the
 * constructor uses. For "strata" destinations the stored format is ignored in favour of "strata".
 */
package com.jalnevia.strata.backup

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.jalnevia.strata.backup.formats.BackupFormats
import java.util.UUID

data class DestinationConfig(
    val id: String,
    val kind: String,
    val label: String,
    val treeUri: String? = null,
    val volumeUuid: String? = null,
    val webdavUrl: String? = null,
    val webdavUser: String? = null,
    val encrypted: Boolean = false,
    val sets: Set<String> = setOf("photos"),
    val folders: List<FolderSetConfig> = emptyList(),
    val scheduleEnabled: Boolean = false,
    val intervalHours: Int = 24,
    val wifiOnly: Boolean = true,
    val chargingOnly: Boolean = true,
    val autoPhotos: Boolean = false,
    val retention: Int = 30,
    val createdAt: Long = System.currentTimeMillis(),
    val format: String = "strata",
    /** Automatic-backup hour of day (0-23). */
    val backupHour: Int = 3,
    /** Media folders covered by this destination; null when unset. */
    val mediaFolders: List<String>? = null,
    /** Whether synced accounts are included; off by default. */
    val syncedAccounts: Boolean = false,
) {
    val isStrata: Boolean get() = kind == "strata"

    /**
     * The kind takes precedence over the format field, so a "strata" destination reports "strata"
     * whatever format holds. Any other kind passes its format through BackupFormats.normalize.
     */
    val effectiveFormat: String
        get() = if (isStrata) "strata" else BackupFormats.normalize(format)

    val isCommonFormat: Boolean get() = effectiveFormat != "strata"

    /**
     * The fixed sets come out in BackupSets.FIXED order, not in the order of sets, and entries of
     * sets that are not in FIXED are dropped. Folder sets follow in list order and are not
     * deduplicated.
     */
    fun enabledSets(): List<String> {
        val fixed = BackupSets.FIXED.filter { it in sets }
        return fixed + folders.map { it.set }
    }

    fun toJson(): JsonObject = JsonObject().apply {
        addProperty("id", id)
        addProperty("kind", kind)
        addProperty("label", label)
        treeUri?.let { addProperty("tree_uri", it) }
        volumeUuid?.let { addProperty("volume_uuid", it) }
        webdavUrl?.let { addProperty("webdav_url", it) }
        webdavUser?.let { addProperty("webdav_user", it) }
        addProperty("encrypted", encrypted)
        // Sorting keeps the JSON output stable whatever order the set iterates in.
        add("sets", JsonArray().also { arr ->
            sets.sorted().forEach { arr.add(it) }
        })
        add("folders", JsonArray().also { arr ->
            folders.forEach { arr.add(it.toJson()) }
        })
        addProperty("schedule_enabled", scheduleEnabled)
        addProperty("interval_hours", intervalHours)
        addProperty("wifi_only", wifiOnly)
        addProperty("charging_only", chargingOnly)
        addProperty("auto_photos", autoPhotos)
        addProperty("retention", retention)
        addProperty("created_at", createdAt)
        // The effective format is written rather than the raw field, so a strata destination is
        // always saved as "strata".
        addProperty("format", effectiveFormat)
        addProperty("backup_hour", backupHour)
        // The key is omitted when the value is null, so a round trip reads it back as null. An
        // empty list stays empty.
        mediaFolders?.let { folders ->
            add("media_folders", JsonArray().also { arr -> folders.forEach { arr.add(it) } })
        }
        addProperty("synced_accounts", syncedAccounts)
    }

    companion object {
        fun fromJson(o: JsonObject): DestinationConfig {
            return DestinationConfig(
                id = o.str("id") ?: UUID.randomUUID().toString(),
                kind = o.str("kind") ?: "strata",
                label = o.str("label") ?: "Backup",
                treeUri = o.str("tree_uri"),
                volumeUuid = o.str("volume_uuid"),
                webdavUrl = o.str("webdav_url"),
                webdavUser = o.str("webdav_user"),
                encrypted = o.get("encrypted")?.asBoolean ?: false,
                sets = o.getAsJsonArray("sets")?.map { it.asString }?.toSet()
                    ?: setOf("photos"),
                folders = o.getAsJsonArray("folders")?.map {
                    FolderSetConfig.fromJson(it.asJsonObject)
                } ?: emptyList(),
                scheduleEnabled = o.get("schedule_enabled")?.asBoolean ?: false,
                intervalHours = o.get("interval_hours")?.asInt ?: 24,
                wifiOnly = o.get("wifi_only")?.asBoolean ?: true,
                chargingOnly = o.get("charging_only")?.asBoolean ?: true,
                autoPhotos = o.get("auto_photos")?.asBoolean ?: false,
                retention = o.get("retention")?.asInt ?: 30,
                createdAt = o.get("created_at")?.asLong ?: System.currentTimeMillis(),
                format = BackupFormats.normalize(o.str("format")),
                backupHour = o.get("backup_hour")?.asInt?.coerceIn(0, 23) ?: 3,
                mediaFolders = o.get("media_folders")?.takeIf { it.isJsonArray }
                    ?.asJsonArray?.mapNotNull { el ->
                        if (el.isJsonPrimitive) el.asString else null
                    },
                syncedAccounts = o.get("synced_accounts")?.takeIf { it.isJsonPrimitive }
                    ?.asBoolean ?: false,
            )
        }
    }
}
