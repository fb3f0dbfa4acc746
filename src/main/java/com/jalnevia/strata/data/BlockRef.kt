/*
 * Pairs a block hash with its size and round-trips it through a two-element JSON array, [hash,
 * size].
 */
package com.jalnevia.strata.data

import com.google.gson.JsonArray

data class BlockRef(
    val sha256: String,
    val size: Long,
) {
    fun toJson(): JsonArray =
        JsonArray().apply {
            add(sha256)
            add(size)
        }

    companion object {
        /**
         * Reads elements in the same order toJson writes them: index 0 as the hash, index 1 as the
         * size.
         */
        fun fromJson(item: JsonArray): BlockRef = BlockRef(sha256 = item[0].asString, size = item[1].asLong)
    }
}
