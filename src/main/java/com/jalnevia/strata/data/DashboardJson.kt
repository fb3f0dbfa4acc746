/*
 * Turns loosely typed Gson trees from the dashboard endpoints into the app's data classes. summary
 * builds a whole backup overview by passing nested objects to device, usage and
 * SnapshotSummary.fromJson, while trash, trashRestore and versions each read one response on their
 * own. Every field goes through the private accessors at the bottom, which check the element's
 * JSON kind before converting it. Timestamps go through time, which yields epoch milliseconds. The
 * object keeps no state, so its methods can be called in any order.
 */
package com.jalnevia.strata.data

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.jalnevia.strata.backup.SnapshotIds
import com.jalnevia.strata.backup.SnapshotSummary

/**
 * Tolerant parsing for the dashboard's JSON, straight off each response element (no shared DTO).
 * An absent, null, or wrongly typed value leaves that field null (string fields `""`, lists
 * empty) so a partially unexpected payload still renders.
 */
object DashboardJson {

    fun summary(o: JsonObject): BackupSummary {
        val recent = mutableMapOf<String, List<SnapshotSummary>>()
        // Keys of recent_snapshots are device ids; a value that is not an array leaves that device
        // out of the map entirely.
        obj(o, "recent_snapshots")?.entrySet()?.forEach { (deviceId, arr) ->
            if (arr.isJsonArray) {
                // Array items that are not objects are skipped, so a device can map to an empty
                // list.
                recent[deviceId] = arr.asJsonArray.mapNotNull { objOrNull(it)?.let(SnapshotSummary::fromJson) }
            }
        }
        // Attention items default device_id and kind to "" but keep message_key null when it is
        // absent.
        return BackupSummary(
            generatedAt = time(o["generated_at"]),
            quota = obj(o, "quota")?.let(::usage),
            devices = arr(o, "devices").mapNotNull { objOrNull(it)?.let(::device) },
            recent = recent,
            attention = arr(o, "attention").mapNotNull { el ->
                objOrNull(el)?.let {
                    Attention(
                        deviceId = text(it, "device_id").orEmpty(),
                        kind = text(it, "kind").orEmpty(),
                        since = time(it["since"]),
                        messageKey = text(it, "message_key"),
                    )
                }
            },
        )
    }

    /**
     * name falls back to device_id, so {"device_id":"d1"} gives name "d1"; with neither key
     * present, both are "".
     */
    fun device(o: JsonObject) = DeviceHealth(
        deviceId = text(o, "device_id").orEmpty(),
        name = text(o, "name") ?: text(o, "device_id").orEmpty(),
        platform = text(o, "platform").orEmpty(),
        kind = text(o, "kind").orEmpty(),
        model = text(o, "model").orEmpty(),
        health = text(o, "health"),
        lastAttempt = obj(o, "last_attempt")?.let(SnapshotSummary::fromJson),
        lastSuccess = obj(o, "last_success")?.let(SnapshotSummary::fromJson),
        lastSnapshot = obj(o, "last_snapshot")?.let(SnapshotSummary::fromJson),
        overdueSince = time(o["overdue_since"]),
        expectedIntervalSecs = long(o, "expected_interval_s"),
        consecutiveFailures = long(o, "consecutive_failures")?.toInt() ?: 0,
        sets = arr(o, "sets").mapNotNull { el ->
            objOrNull(el)?.let {
                // last_error is read once so code and message come from the same object; both stay
                // null without it.
                val err = obj(it, "last_error")
                SetState(
                    name = text(it, "name").orEmpty(),
                    label = text(it, "label"),
                    files = long(it, "files") ?: 0,
                    bytes = long(it, "bytes") ?: 0,
                    lastSuccessAt = time(it["last_success_at"]),
                    lastErrorCode = err?.let { e -> text(e, "code") },
                    lastErrorMessage = err?.let { e -> text(e, "message") },
                )
            }
        },
        oldestRestorePointAt = time(o["oldest_restore_point_at"]),
        totalRestorePoints = obj(o, "restore_points")?.let { long(it, "total") }?.toInt(),
        removed = bool(o, "removed") ?: false,
        snapshotCount = long(o, "snapshot_count")?.toInt() ?: 0,
        lastSeenAt = time(o["last_seen_at"]),
    )

    /**
     * Fallbacks apply per field: state becomes "ok", and warning and critical become 0.80 and 0.95
     * whenever thresholds or that single key is missing or not numeric.
     */
    fun usage(o: JsonObject): StorageUsage {
        val bd = obj(o, "breakdown")
        val breakdown = bd?.let {
            // device_backups comes in two shapes. As an object, its "mirror" count is used and
            // "history" fills history. As a plain number, it is used directly and
            // history stays null.
            val parent = obj(it, "device_backups")
            // With {"device_backups":{"history":5}}, mirror is 0 and history 5: the object has no
            // mirror, and the object itself is not a number, so the plain-number fallback also
            // gives null.
            UsageBreakdown(
                drive = long(it, "drive") ?: 0,
                mirror = parent?.let { p -> long(p, "mirror") }
                    ?: long(it, "device_backups") ?: 0,
                history = parent?.let { p -> long(p, "history") },
                versions = long(it, "versions") ?: 0,
                trash = long(it, "trash") ?: 0,
            )
        }
        val th = obj(o, "thresholds")
        val cleanup = obj(o, "cleanup")
        // trashBytes prefers cleanup.trash_bytes, then breakdown.trash, then 0; with no cleanup
        // and a breakdown trash of 512, it is 512. versionsBytes follows the same order.
        return StorageUsage(
            limit = long(o, "limit") ?: 0,
            used = long(o, "used") ?: 0,
            state = text(o, "state") ?: "ok",
            warning = th?.let { double(it, "warning") } ?: 0.80,
            critical = th?.let { double(it, "critical") } ?: 0.95,
            breakdown = breakdown,
            devices = arr(o, "devices").mapNotNull { el ->
                objOrNull(el)?.let { DeviceUsage(text(it, "device_id").orEmpty(), text(it, "name") ?: text(it, "device_id").orEmpty(), long(it, "bytes") ?: 0) }
            },
            trashBytes = cleanup?.let { long(it, "trash_bytes") } ?: breakdown?.trash ?: 0,
            versionsBytes = cleanup?.let { long(it, "versions_bytes") } ?: breakdown?.versions ?: 0,
            staleDevices = cleanup?.let { arr(it, "stale_devices").mapNotNull { s -> if (s.isJsonPrimitive) s.asString else null } } ?: emptyList(),
        )
    }

    fun trash(o: JsonObject): TrashPage {
        // The shape is chosen only by whether items is an array: even {"items":[]} gives an empty
        // non-legacy page.
        val items = (o["items"]?.takeIf { it.isJsonArray })?.asJsonArray
        // A missing name falls back to the last segment of original_path, so "docs/a.txt" gives
        // "a.txt", and a path without a slash is used whole.
        if (items != null) {
            // Typed trash records.
            val list = items.mapNotNull { el ->
                objOrNull(el)?.let {
                    val by = obj(it, "deleted_by")
                    val orig = text(it, "original_path")
                    TrashItem(
                        trashId = text(it, "trash_id"),
                        name = text(it, "name") ?: orig?.substringAfterLast('/').orEmpty(),
                        originalPath = orig,
                        trashPath = text(it, "trash_path"),
                        isDir = bool(it, "is_dir") ?: false,
                        size = long(it, "size") ?: 0,
                        files = long(it, "files")?.toInt() ?: 0,
                        deletedAt = time(it["deleted_at"]),
                        purgeAt = time(it["purge_at"]),
                        deletedBy = by?.let { b -> text(b, "device_name") ?: text(b, "client_id") },
                    )
                }
            }
            // The server's total wins and can differ from the number of parsed items; only without
            // it does the count of items that parsed as objects stand in.
            return TrashPage(
                items = list,
                total = long(o, "total")?.toInt() ?: list.size,
                legacy = false,
            )
        }
        // Legacy shape: raw `.trash` folder entries, counted as a flat file count.
        val files = arr(o, "files").mapNotNull { el ->
            objOrNull(el)?.let {
                // With name "a/b.txt", the shown name is "b.txt", and the default trashPath keeps
                // the full name as ".trash/a/b.txt".
                val name = text(it, "name").orEmpty()
                TrashItem(
                    trashId = text(it, "trash_id"),
                    name = name.substringAfterLast('/'),
                    originalPath = null,
                    trashPath = text(it, "path") ?: ".trash/$name",
                    isDir = bool(it, "is_dir") ?: false,
                    size = long(it, "size") ?: 0,
                    files = 0,
                    deletedAt = time(it["mtime"]),
                    purgeAt = null,
                    deletedBy = null,
                )
            }
        }
        // Legacy totals are the parsed count; these entries carry no purge date or owner, and
        // files is 0.
        return TrashPage(items = files, total = files.size, legacy = true)
    }

    /** Restore results: restored entries, per-path conflicts, and missing paths. */
    fun trashRestore(o: JsonObject) = TrashRestoreResult(
        restored = arr(o, "restored").mapNotNull { el ->
            objOrNull(el)?.let { text(it, "trash_id").orEmpty() to text(it, "path").orEmpty() }
        },
        conflicts = arr(o, "conflicts").mapNotNull { el ->
            objOrNull(el)?.let { text(it, "wanted").orEmpty() to text(it, "path").orEmpty() }
        },
        missing = arr(o, "missing").mapNotNull { el -> if (el.isJsonPrimitive) el.asString else null },
    )

    /**
     * current is looked up for both size and mtime; both stay null when it is absent or not an
     * object.
     */
    fun versions(o: JsonObject) = FileVersions(
        path = text(o, "path").orEmpty(),
        currentSize = obj(o, "current")?.let { long(it, "size") },
        currentMtime = obj(o, "current")?.let { double(it, "mtime") },
        versions = arr(o, "versions").mapNotNull { el ->
            objOrNull(el)?.let {
                val by = obj(it, "by")
                // A version with no version_id string is dropped through the labelled return out
                // of the mapNotNull lambda, instead of getting an empty id.
                FileVersion(
                    versionId = text(it, "version_id") ?: return@mapNotNull null,
                    version = text(it, "version"),
                    size = long(it, "size") ?: 0,
                    mtime = double(it, "mtime"),
                    createdAt = time(it["created_at"]),
                    by = by?.let { b -> text(b, "device_name") ?: text(b, "client_id") },
                )
            }
        },
    )

    /**
     * Unix seconds (float) → epoch millis; a string is parsed via SnapshotIds.parseIso.
     */
    fun time(el: JsonElement?): Long? {
        // Objects, arrays and JSON null all give null.
        if (el == null || el.isJsonNull || !el.isJsonPrimitive) return null
        val p = el.asJsonPrimitive
        // Numbers are seconds and may be fractional: 1.5 becomes 1500, and any remainder below a
        // millisecond is cut toward zero.
        return if (p.isNumber) {
            (p.asDouble * 1000).toLong()
        } else {
            // A boolean primitive also reaches this branch, as its string form.
            SnapshotIds.parseIso(p.asString)
        }
    }

    // ---- tolerant accessors ----

    private fun objOrNull(e: JsonElement): JsonObject? = if (e.isJsonObject) e.asJsonObject else null

    /**
     * An absent key and an explicit JSON null both give null here.
     */
    private fun obj(o: JsonObject, name: String): JsonObject? = o[name]?.let(::objOrNull)

    /**
     * A fresh empty array stands in for a missing or wrong value, so callers can map without null
     * checks.
     */
    private fun arr(o: JsonObject, name: String): JsonArray =
        (o[name]?.takeIf { it.isJsonArray })?.asJsonArray ?: JsonArray()

    /**
     * Any primitive is accepted, so numbers and booleans come back as strings, e.g. 42 gives "42".
     */
    private fun text(o: JsonObject, name: String): String? =
        o[name]?.let { if (it.isJsonPrimitive) it.asString else null }

    /**
     * Only numeric primitives pass, so a quoted "42" gives null and callers fall back to their
     * defaults.
     */
    private fun long(o: JsonObject, name: String): Long? =
        o[name]?.let { if (it.isJsonPrimitive && it.asJsonPrimitive.isNumber) it.asLong else null }

    private fun double(o: JsonObject, name: String): Double? =
        o[name]?.let { if (it.isJsonPrimitive && it.asJsonPrimitive.isNumber) it.asDouble else null }

    /**
     * Only real booleans pass; the string "true" gives null, which callers mostly turn into false.
     */
    private fun bool(o: JsonObject, name: String): Boolean? =
        o[name]?.let { if (it.isJsonPrimitive && it.asJsonPrimitive.isBoolean) it.asBoolean else null }
}
