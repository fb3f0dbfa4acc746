package com.jalnevia.strata.provider

import com.jalnevia.strata.data.BlockRef

/**
 * What offline-pin bookkeeping knows about one file: which version is pinned and which blocks
 * it occupies on the device.
 *
 * @property version  The file version pinned for offline use.
 * @property size     File size in bytes, as last seen.
 * @property mtime    Timestamp of the last modification, as last seen.
 * @property blocks   Ordered [sha256, size] pairs of the pinned version's blocks.
 */
data class OfflineEntry(
    val version: String,
    val size: Long,
    val mtime: Double,
    val blocks: List<List<Any>>,
) {
    /** The pinned version's blocks as an ordered [BlockRef] list. */
    fun refs(): List<BlockRef> = blocks.map { BlockRef(it[0] as String, (it[1] as Number).toLong()) }

    /**
     * Blocks are kept as plain [sha256, size] lists for JSON. After a round trip, Gson reads an
     * untyped number back as a Double, so refs() converts the size through Number rather than
     * casting it to Long.
     */
    companion object {
        /** Builds the bookkeeping entry for a file at [version] made of [refs]. */
        fun of(
            version: String,
            size: Long,
            mtime: Double,
            refs: List<BlockRef>,
        ): OfflineEntry =
            OfflineEntry(version, size, mtime, refs.map { listOf(it.sha256, it.size) })
    }
}
