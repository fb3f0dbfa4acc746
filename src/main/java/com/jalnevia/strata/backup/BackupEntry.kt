package com.jalnevia.strata.backup

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.jalnevia.strata.data.BlockRef

/**
 * One path's record in a backup. `attrs` is kept as an opaque [JsonObject], not a typed map.
 *
 * A [deleted] entry is a tombstone: [toJson] writes only its [set], [path] and the deleted flag.
 */
data class BackupEntry(
    val set: String,
    val path: String,
    val size: Long,
    val mtime: Double,
    val sha256: String,
    val blocks: List<BlockRef>,
    val mime: String? = null,
    val attrs: JsonObject? = null,
    val deleted: Boolean = false,
) {
    /**
     * Tombstones omit size, hash and blocks, which fromJson reads back as 0, "" and an empty list.
     */
    fun toJson(): JsonObject = if (deleted) JsonObject().apply {
        addProperty("set", set); addProperty("path", path); addProperty("deleted", true)
    } else fullJson()

    /**
     * True only when attrs holds a primitive "freed" that reads as true; freed() deep-copies attrs
     * before marking.
     */
    val isFreed: Boolean get() = attrs?.get("freed")?.takeIf { it.isJsonPrimitive }?.asBoolean == true

    /** A copy carrying the "freed" marker in [attrs]. */
    fun freed(): BackupEntry =
        copy(attrs = (attrs?.deepCopy() ?: JsonObject()).apply { addProperty("freed", true) })

    private fun fullJson() = JsonObject().apply {
        addProperty("set", set); addProperty("path", path)
        addProperty("size", size); addProperty("mtime", mtime); addProperty("sha256", sha256)
        add("blocks", JsonArray().apply { blocks.forEach { add(it.toJson()) } })
        mime?.let { addProperty("mime", it) }
        attrs?.let { add("attrs", it) }
    }

    /** An attribute as text, or null if absent or JSON null. */
    fun attr(name: String): String? =
        attrs?.get(name)?.takeIf { !it.isJsonNull }?.asString

    companion object {
        /**
         * Missing fields fall back to defaults; attrs that isn't an object is dropped, and deleted
         * counts only as a primitive.
         */
        fun fromJson(o: JsonObject) = BackupEntry(
            set = o.str("set") ?: "",
            path = o.str("path") ?: "",
            size = o["size"]?.asLong ?: 0,
            mtime = o["mtime"]?.takeUnless { it.isJsonNull }?.asDouble ?: 0.0,
            sha256 = o.str("sha256") ?: "",
            blocks = o.getAsJsonArray("blocks")?.map { BlockRef.fromJson(it.asJsonArray) } ?: emptyList(),
            mime = o.str("mime"),
            attrs = o["attrs"]?.takeIf { it.isJsonObject }?.asJsonObject,
            deleted = o["deleted"]?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false,
        )
    }
}
