package com.jalnevia.strata.provider

import com.jalnevia.strata.data.BlockRef
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashSet
import java.util.Locale
import java.util.TimeZone

/**
 * The pure decisions that turn "here are some files to commit" into upload
 * I/O: query batching, transfer planning, conflict and numbered names.
 *
 * Every function here is deterministic over (inputs, injected clock/zone).
 */
object UploadPlanner {
    /** Hashes per existence query. */
    private const val MAX_HASHES_PER_QUERY = 4096

    /** Size ceiling for one bulk upload body. */
    private const val DEFAULT_MAX_BATCH_BYTES: Long = 8L * 1024 * 1024

    /** Blocks of this size or larger are sent one by one. */
    private const val MAX_PUT_BYTES: Long = 1024L * 1024

    /** Query batches of the given (missing-suspects) hashes. */
    fun queryBatches(hashes: List<String>): List<List<String>> =
        hashes.distinct().chunked(MAX_HASHES_PER_QUERY)

    /**
     * Turns the "missing" blocks of one commit into an execution plan of
     * transfers. Blocks of 1 MB or more, or too heavy for a batch, go through
     * PUT; the rest go into bulk batches capped at [maxBatchBytes], which is
     * clamped to 1..8 MB. Duplicated hashes are uploaded only once.
     */
    fun planTransfers(
        blocks: List<BlockRef>,
        missing: Set<String>,
        maxBatchBytes: Long = DEFAULT_MAX_BATCH_BYTES,
    ): List<BlockTransfer> {
        // A zero or negative limit is raised to 1, so every block's weight exceeds it and all go
        // through PUT. Anything above 8 MB is cut to 8 MB.
        val limit = maxBatchBytes.coerceIn(1L, DEFAULT_MAX_BATCH_BYTES)
        val plan = mutableListOf<BlockTransfer>()
        val seen = HashSet<String>()
        var batch = mutableListOf<BlockRef>()
        var batchWeight = 0L

        // A fresh list is started instead of clearing, so a list already handed to Batch is never
        // changed later.
        fun flushBatch() {
            if (batch.isNotEmpty()) {
                plan += BlockTransfer.Batch(batch)
                batch = mutableListOf()
                batchWeight = 0L
            }
        }

        for (block in blocks) {
            // seen.add returns false for a repeated hash, so a duplicate is planned once, at its
            // first position.
            if (block.sha256 !in missing || !seen.add(block.sha256)) continue
            // multipart overhead (boundaries + part header), rough and conservative
            val weight = block.size + 36L
            when {
                // A block under 1 MB can still go alone. With a 1 MB limit, 1,048,560 bytes weighs
                // 1,048,596, which is over 1,048,576.
                block.size >= MAX_PUT_BYTES || weight > limit ->
                    plan += BlockTransfer.Put(block)
                else -> {
                    // A batch only closes when it is non-empty, so each batch holds at least one
                    // block and never weighs more than the limit.
                    if (batch.isNotEmpty() && batchWeight + weight > limit) flushBatch()
                    batch += block
                    batchWeight += weight
                }
            }
        }
        // This emits the trailing partial batch, which would otherwise be dropped.
        flushBatch()
        return plan
    }

    /**
     * Conflict-proof path: `name (conflict 2026-07-16 1829).ext`, with the
     * marker made unique within the folder via [attempt] (" 2", " 3"...).
     * Works for files and folders (no extension).
     */
    fun conflictPath(
        path: String,
        at: Date,
        attempt: Int = 1,
        zone: TimeZone = TimeZone.getDefault(),
    ): String {
        // timestamp marker without colons
        val format = SimpleDateFormat("yyyy-MM-dd HHmm", Locale.US)
        format.timeZone = zone
        // An attempt of 1 or less adds no suffix. Attempt 3 puts " 3" after the time.
        val marker = format.format(at) + if (attempt > 1) " $attempt" else ""
        val parent = DocumentIds.parentPath(path)
        val (base, ext) = DocumentIds.splitExtension(DocumentIds.nameOf(path))
        val name = if (ext.isEmpty()) "$base (conflict $marker)" else "$base (conflict $marker).$ext"
        return DocumentIds.childPath(parent, name)
    }

    /** Numbered path: natural name numbered with [n], via DocumentIds.numberedName. */
    fun numberedPath(path: String, n: Int): String =
        DocumentIds.childPath(DocumentIds.parentPath(path), DocumentIds.numberedName(DocumentIds.nameOf(path), n))

    /** Transfer parallelism: lower on metered connections. */
    fun parallelism(metered: Boolean): Int = if (metered) 4 else 6
}
