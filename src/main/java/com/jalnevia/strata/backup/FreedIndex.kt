/*
 * Persists freed-item records in a JsonLinesStore, with one record per destination and path, so
 * adding the same path again replaces the earlier record. Every add and remove flushes at once.
 * all() decodes the records, fills in defaults for missing fields and returns them newest first.
 */
package com.jalnevia.strata.backup

import android.content.Context
import com.google.gson.JsonObject

/** Local index of freed items, keyed "destinationId\u0000path". */
class FreedIndex(file: java.io.File) {
    private val store = JsonLinesStore(file)
    constructor(ctx: Context) : this(java.io.File(ctx.applicationContext.filesDir, "backup/freed.jsonl"))

    /**
     * The NUL separator keeps the destination and path parts apart, so "a" + "bc" and "ab" + "c"
     * give different keys.
     */
    private fun key(destId: String, path: String): String = "$destId\u0000$path"

    fun add(item: FreedItem) {
        store.put(key(item.destinationId, item.entry.path), JsonObject().apply {
            addProperty("destination_id", item.destinationId)
            addProperty("snapshot_id", item.snapshotId)
            addProperty("freed_at", item.freedAt)
            addProperty("how", item.how)
            if (item.deviceId != null) addProperty("device_id", item.deviceId)
            add("entry", item.entry.toJson())
        })
        store.flush()
    }

    fun remove(item: FreedItem) {
        store.remove(key(item.destinationId, item.entry.path))
        store.flush()
    }

    fun all(): List<FreedItem> =
        store.values()
            .mapNotNull { (_, o) ->
                runCatching {
                    // A record whose entry fails to decode is dropped instead of failing the whole
                    // list. A missing freed_at becomes 0, which sorts last.
                    FreedItem(
                        o.str("destination_id").orEmpty(),
                        o.str("snapshot_id").orEmpty(),
                        BackupEntry.fromJson(o.getAsJsonObject("entry")),
                        o["freed_at"]?.asLong ?: 0L,
                        o.str("how") ?: "manual",
                        o.str("device_id"),
                    )
                }.getOrNull()
            }
            .sortedByDescending { it.freedAt }

    fun close() = store.close()
}
