package com.jalnevia.strata.data

/** A file as its ordered blocks; each entry of [blocks] is `[sha256 hex, size]`. */
data class BlockMapResponse(
    val path: String? = null,
    val size: Long? = null,
    val mtime: Double? = null,
    val version: String? = null,
    val blocks: List<List<Any>>? = null,
) {
    /**
     * Size goes through Number because parsed JSON numbers need not be Long; null blocks give
     * null.
     */
    fun refs(): List<BlockRef>? = blocks?.map { BlockRef(it[0] as String, (it[1] as Number).toLong()) }
}
