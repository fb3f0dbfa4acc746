package com.jalnevia.strata.backup

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.jalnevia.strata.data.BlockRef

/** The stored state of one file: size, mtime, id, hash and its blocks. */
data class IndexRecord(
    val size: Long,
    val mtime: Double,
    val fileId: String,
    val sha256: String,
    val blocks: List<BlockRef>,
    val contentHash: String? = null,
    /** The thumbnail's block reference, or null if there is none. */
    val thumb: BlockRef? = null,
    /** Whether a thumbnail attempt has already been made for this record, whether or not
     *  it produced a [thumb]. */
    val thumbDone: Boolean = false,
) {
    /**
     * Optional fields are written only when set, so a default record stays small, and fromJson
     * reads the absent keys back as their defaults.
     */
    fun toJson(): JsonObject = JsonObject().apply {
        addProperty("size", size)
        addProperty("mtime", mtime)
        addProperty("id", fileId)
        addProperty("sha256", sha256)
        val blocksArr = JsonArray().apply { blocks.forEach { add(it.toJson()) } }
        add("blocks", blocksArr)
        contentHash?.let { addProperty("ch", it) }
        thumb?.let { add("th", it.toJson()) }
        // False is omitted; fromJson treats a missing key as false.
        if (thumbDone) addProperty("thd", true)
    }

    companion object {
        /**
         * Size and mtime are required, so a record without them throws. A malformed block also
         * throws. A bad thumbnail only becomes null, and the rest of the record still loads.
         */
        fun fromJson(o: JsonObject): IndexRecord = IndexRecord(
            size = o["size"].asLong,
            mtime = o["mtime"].asDouble,
            fileId = o.str("id") ?: "",
            sha256 = o.str("sha256") ?: "",
            blocks = o.getAsJsonArray("blocks")?.map { BlockRef.fromJson(it.asJsonArray) }
                ?: emptyList(),
            contentHash = o.str("ch"),
            thumb = o.get("th")?.takeIf { it.isJsonArray && it.asJsonArray.size() == 2 }
                ?.let { runCatching { BlockRef.fromJson(it.asJsonArray) }.getOrNull() },
            thumbDone = o.get("thd")?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean }?.asBoolean
                ?: false,
        )
    }
}
