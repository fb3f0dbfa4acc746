package com.jalnevia.strata.data

/** Block upload response — the block's hash, its size, and whether it was stored. */
data class BlockPutResponse(
    val status: String? = null,
    val hash: String? = null,
    val size: Long? = null,
    val stored: Boolean? = null,
)
