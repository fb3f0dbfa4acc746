/*
 * Models a transfer as either one block ref or a batch of refs, with bytes summing their sizes.
 */
package com.jalnevia.strata.provider

import com.jalnevia.strata.data.BlockRef

sealed class BlockTransfer {
    abstract val refs: List<BlockRef>
    val bytes: Long get() = refs.sumOf { it.size }

    data class Put(val ref: BlockRef) : BlockTransfer() {
        override val refs get() = listOf(ref)
    }

    data class Batch(override val refs: List<BlockRef>) : BlockTransfer() {
        /**
         * Adds FRAME_HEADER (36) per block, so two 100-byte blocks give 272.
         */
        val frameBytes: Long get() = refs.sumOf { it.size + FRAME_HEADER }
    }

    companion object {
        const val FRAME_HEADER = 36L
    }
}
