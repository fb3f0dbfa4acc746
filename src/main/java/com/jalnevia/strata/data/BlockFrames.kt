package com.jalnevia.strata.data

import java.nio.ByteBuffer

/** Frames a block list into a concatenation of `[32-byte hash][4-byte big-endian length][bytes]`. */
object BlockFrames {
    /** [blocks] are (`sha256` hex, bytes). */
    fun encode(blocks: List<Pair<String, ByteArray>>): ByteArray {
        var total = 0
        // Each frame takes 32 + 4 + data size bytes, so a 10-byte block takes 46.
        for ((_, data) in blocks) total += 32 + 4 + data.size
        val writer = ByteBuffer.allocate(total) // big-endian by default
        for ((hashHex, data) in blocks) {
            writer.put(hexToBytes(hashHex)).putInt(data.size).put(data)
        }
        return writer.array()
    }

    fun hexToBytes(hex: String): ByteArray {
        require(hex.length == 64) { "a block hash is 64 hex characters" }
        // Each pair of hex characters becomes one byte, so 64 characters give 32.
        return ByteArray(32) { i -> hex.substring(2 * i, 2 * i + 2).toInt(16).toByte() }
    }
}
