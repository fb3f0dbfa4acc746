/*
 * Holds one chunk's offset, size, hash and bytes; ref() builds a BlockRef from the hash and size.
 */
package com.jalnevia.strata.data

class ScdcChunk(val offset: Long, val size: Int, val sha256: String, val data: ByteArray) { fun ref() = BlockRef(sha256, size.toLong()) }
