package com.jalnevia.strata.backup

import com.jalnevia.strata.data.BlockRef

/**
 * The seam between Strata's sync engine and a backup destination.
 */
interface BackupDestination : SnapshotReader {

    /** The kind of this destination. */
    val kind: String

    /**
     * Opens the destination for [device].
     */
    suspend fun open(device: DeviceInfo)

    /**
     * The content hashes among [hashes] that the destination does not yet hold.
     */
    suspend fun missing(hashes: List<String>): List<String>

    /**
     * Whether the destination accepts several blocks at once through [putBatch].
     */
    val supportsBatch: Boolean

    /**
     * The destination's advertised capability tokens. Empty by default.
     */
    suspend fun capabilities(): Set<String> = emptySet()

    /**
     * Starts a snapshot covering [sets] with [trigger].
     */
    suspend fun begin(sets: List<String>, trigger: String): SnapshotStart

    /**
     * Starts a snapshot for [request]. The default implementation delegates to [begin] and leaves
     * every other part of the result at its default.
     */
    suspend fun beginRun(request: BeginRequest): BeginResult =
        BeginResult(begin(request.sets, request.trigger))

    /**
     * Adds [entries] to the snapshot [snapshotId] and returns the entries that were rejected.
     */
    suspend fun addEntries(snapshotId: String, entries: List<BackupEntry>): List<RejectedEntry>

    /**
     * Adds [entries] to the snapshot [snapshotId] as part of a run. The default implementation ignores
     * [batchSeq], drops deleted entries and hands the rest to [addEntries].
     */
    suspend fun addEntriesRun(snapshotId: String, entries: List<BackupEntry>, batchSeq: Int?): EntriesResult =
        EntriesResult(addEntries(snapshotId, entries.filterNot { it.deleted }))

    /**
     * Sends one block.
     */
    suspend fun putBlock(block: PendingBlock)

    /**
     * Sends several blocks at once.
     */
    suspend fun putBatch(blocks: List<PendingBlock>)

    /**
     * Closes the snapshot [snapshotId] with [status], [errors] and [stats].
     */
    suspend fun finish(
        snapshotId: String,
        status: String,
        errors: List<EntryError>,
        stats: SnapshotStats,
    ): SnapshotSummary

    /**
     * Fetches one block's bytes by [ref].
     */
    suspend fun getBlock(ref: BlockRef): ByteArray

    /**
     * Releases the destination's resources.
     */
    suspend fun close()
}
