/*
 * Adapts block-server destinations to EntryContent. copy ignores deviceId and snapshotId and hands
 * the entry to BlockFetcher, along with the destination and parallelism fixed at construction.
 */
package com.jalnevia.strata.backup

import java.io.OutputStream

/**
 * Content source for block-server destinations; fetches entries
 * through [BlockFetcher].
 */
class BlockContent(
    private val destination: BackupDestination,
    private val parallelism: Int,
) : EntryContent {

    override suspend fun copy(
        deviceId: String,
        snapshotId: String,
        entry: BackupEntry,
        out: OutputStream,
        onBytes: (Long) -> Unit,
    ) {
        BlockFetcher.fetch(destination, entry, parallelism, out, onBytes)
    }
}
