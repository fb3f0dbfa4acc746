/*
 * Runs one backup of a list of sources to a destination and returns a result with counts, errors
 * and a final status. run lists every source first and then handles each item in one of several
 * ways: it reuses what the file index already knows, skips the item as carried, re-attaches or
 * backfills a thumbnail, or cuts the file into blocks with ScdcChunker. New blocks are buffered
 * and uploaded when the buffer fills, and always before the entries that reference them are sent
 * in batches of up to 1000. Index records are parked until the destination accepts their entry,
 * and entries refused for missing blocks are re-read and sent once more. A resume checkpoint is
 * saved after each entry batch, and the ledger records the run at finish.
 */
package com.jalnevia.strata.backup

import com.google.gson.JsonObject
import com.jalnevia.strata.data.BlockRef
import com.jalnevia.strata.data.ScdcChunker
import com.jalnevia.strata.data.StrataApiException
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext

/**
 * The engine keeps all run state in mutable fields that run never resets. parallelism caps how
 * many upload groups run at once and is raised to at least 1. Items whose key is in heldKeys are
 * refused without being read. coversAllSets reaches the ledger as part of sentEverything.
 */
class BackupEngine(
    internal val destination: BackupDestination,
    internal val index: FileIndex,
    private val destinationKey: String,
    private val parallelism: Int,
    private val bufferBytes: Long = DEFAULT_BUFFER_BYTES,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val onProgress: (BackupProgress) -> Unit = {},
    maxBatchBytes: Int = 8 * 1024 * 1024,
    private val options: RunOptions = RunOptions.V11,
    private val checkpoint: ResumeCheckpoint? = null,
    private val ledger: DeltaLedger? = null,
    private val heldKeys: Set<String> = emptySet(),
    private val coversAllSets: Boolean = true,
    private val thumbnails: ThumbnailOptions = ThumbnailOptions.OFF,
) {
    // Clamps the batch size to 1..8 MiB. For example, 0 becomes 1 and 16 MiB becomes 8388608.
    internal val maxBatchBytes: Int = maxBatchBytes.coerceIn(1, 8 * 1024 * 1024)
    // Outcome of one thumbnail attempt. ref is null when no JPEG was stored, but the dimensions
    // and duration reported by the maker can still be set.
    private class MadeThumbnail(
        val ref: BlockRef?,
        val width: Int?,
        val height: Int?,
        val durationMs: Long?,
    ) {
        companion object {
            val NONE = MadeThumbnail(null, null, null, null)
        }
    }

    // Marks failures to open or read a source so callers record an error for that file instead of
    // aborting the run. The message falls back to the cause's class name.
    private class SourceReadException(cause: Throwable) :
        Exception(cause.message ?: cause.javaClass.simpleName, cause)

    // An index record that waits first for an upload pass and then for its entry to be accepted
    // before it reaches the FileIndex.
    private class PendingIndex(
        val set: String,
        val path: String,
        val record: IndexRecord,
    )

    // These values are what report() publishes. filesTotal and bytesTotal grow during scanning,
    // and filesDone and bytesDone grow during backing up.
    private var phase = BackupProgress.Phase.PREPARING
    private var currentSet: String? = null
    private var filesTotal = 0
    private var filesDone = 0
    private var bytesTotal = 0L
    private var bytesDone = 0L

    private fun report() {
        onProgress(
            BackupProgress(
                phase = phase,
                set = currentSet,
                filesTotal = filesTotal,
                filesDone = filesDone,
                bytesTotal = bytesTotal,
                bytesDone = bytesDone,
                uploadedBytes = uploadedBytes,
            )
        )
    }

    // Totals for entries this run has accepted. acceptedKeys holds their checkpoint keys, which
    // feed the checkpoint and the ledger.
    private var acceptedFiles = 0L
    private var acceptedBytes = 0L
    private var uploadedBytes = 0L
    private var reusedBytes = 0L
    private val errors = mutableListOf<EntryError>()
    private val acceptedKeys = HashSet<String>()
    // Checkpoint keys of entries the destination refused with quota_exceeded.
    private val quotaRefused = HashSet<String>()
    private var storageFull = false
    // Stays empty until beginRun succeeds. While it is empty, nothing is finished and no
    // checkpoint is saved.
    private var snapshotId: String = ""
    // Sequence number for the next entry batch when options.batchSeq is on. It is advanced after
    // each accepted send.
    private var nextSeq = 0
    private var resumedKeys: Set<String> = emptySet()
    private var deltaActive = false
    private var baseKnown = false
    private var omitUnchanged = false
    // Keys the ledger has not confirmed. They are never omitted as unchanged.
    private var unconfirmed: Set<String> = emptySet()
    // (set, path) pairs sent as deletions. They are removed from the index only after a complete
    // finish.
    private val tombstoned = mutableListOf<Pair<String, String>>()
    // The number of unchanged files that may still get a missing thumbnail made in this run.
    private var backfillLeft = thumbnails.backfill

    // Block buffer. bufferedHashes mirrors buffered so duplicates are caught, and bufferedSize is
    // the sum of the buffered data sizes.
    private val buffered = mutableListOf<PendingBlock>()
    private val bufferedHashes = HashSet<String>()
    private var bufferedSize = 0L
    // Hashes already handled by an upload pass. addChunk treats them as reused.
    private val confirmed = HashSet<String>()
    // Each entry is kept with its source item so it can be re-chunked if the destination reports
    // missing blocks.
    private val pendingEntries = mutableListOf<Pair<BackupEntry, SourceItem>>()
    private val pendingIndex = mutableListOf<PendingIndex>()
    // Records moved here by uploadBuffered, keyed by checkpoint key, until countAccepted writes or
    // drops them.
    private val storedIndex = HashMap<String, PendingIndex>()

    // Unchanged files skipped under omitUnchanged. They count toward the file total but not toward
    // bytes.
    private var carriedFiles = 0L
    // Insertion order keeps the sets in the order they were first counted in the result summary.
    private val setFiles = LinkedHashMap<String, Long>()
    private val setBytes = LinkedHashMap<String, Long>()

    // Counts an accepted entry and commits its parked index record.
    private fun countAccepted(entry: BackupEntry) {
        acceptedFiles++
        acceptedBytes += entry.size
        val ck = ResumeCheckpoint.key(entry.set, entry.path)
        acceptedKeys += ck
        // The record is written only when its sha256 matches the accepted entry. Otherwise it is
        // dropped.
        storedIndex.remove(ck)?.let { pi ->
            if (pi.record.sha256 == entry.sha256) index.put(destinationKey, pi.set, pi.path, pi.record)
        }
        setFiles[entry.set] = (setFiles[entry.set] ?: 0L) + 1
        setBytes[entry.set] = (setBytes[entry.set] ?: 0L) + entry.size
    }

    // Scans all sources, backs up every item, finishes the snapshot and always flushes the index
    // and closes an opened destination.
    suspend fun run(device: DeviceInfo, sources: List<BackupSource>, trigger: String): BackupRunResult {
        val started = clock()
        var opened = false
        var finishError: Throwable? = null
        var interrupted = false
        var summary: SnapshotSummary? = null
        try {
            report()
            destination.open(device)
            opened = true
            beginRun(sources.map { it.set }, trigger)

            phase = BackupProgress.Phase.SCANNING
            report()
            // Every source is listed before any item is processed, so the totals are known while
            // backing up.
            val listed = mutableListOf<Pair<BackupSource, List<SourceItem>>>()
            for (source in sources) {
                currentSet = source.set
                try {
                    val items = source.items()
                    listed += source to items
                    filesTotal += items.size
                    // Negative item sizes count as 0 toward bytesTotal.
                    bytesTotal += items.sumOf { maxOf(0L, it.size) }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    errors += EntryError(source.set, "", "Could not read this set: ${describe(e)}")
                }
                report()
            }
            phase = BackupProgress.Phase.BACKING_UP
            for ((source, items) in listed) {
                val set = source.set
                currentSet = set
                // Paths are unique per set. A second item with the same path is recorded as an
                // error and not processed.
                val seenPaths = HashSet<String>()
                for (item in items) {
                    if (!BackupPaths.isValid(item.path)) {
                        errors += EntryError(item.set, item.path, "Invalid path")
                    } else if (seenPaths.add(item.path)) {
                        processItem(item)
                    } else {
                        errors += EntryError(item.set, item.path, "Two files share this path; the second was skipped")
                    }
                    // Invalid and duplicate items also count as done, so filesDone reaches
                    // filesTotal.
                    filesDone++
                    report()
                }
                // An empty listing adds no tombstones. Otherwise every indexed path of that set
                // would be marked deleted.
                if (deltaActive && options.tombstones && items.isNotEmpty()) {
                    addTombstones(set, seenPaths)
                }
            }
            // The final flush uploads any remaining blocks and sends the last entries.
            flushEntries()
            phase = BackupProgress.Phase.FINISHING
            report()
            // Any error, including set listing and per-file errors, makes the snapshot partial.
            val status = if (errors.isEmpty()) "complete" else "partial"
            summary = destination.finish(snapshotId, status, errors, stats(started))
            // The ledger counts the run as complete only when the destination's summary says so.
            afterFinish(summary.status == "complete")
        } catch (e: CancellationException) {
            // Keep the resume point when the run is cancelled.
            withContext(NonCancellable) {
                // Saving must finish even though the coroutine is cancelled, so a later run can
                // resume.
                if (opened) saveCheckpoint()
            }
            throw e
        } catch (e: BackupInterruptedException) {
            finishError = e
            // When a resume is possible, or no snapshot was begun, the snapshot is left open and
            // the run reports interrupted. Otherwise it is finished as partial or failed.
            if (snapshotId.isNotEmpty() && !canResume()) {
                summary = finishAfter(e, started)
            } else {
                interrupted = true
            }
        } catch (e: Exception) {
            finishError = e
            // Any other failure finishes an already begun snapshot through finishAfter.
            if (snapshotId.isNotEmpty()) {
                summary = finishAfter(e, started)
            }
        } finally {
            index.flush()
            // Errors from close are ignored so they cannot hide the run's own outcome.
            if (opened) runCatching { destination.close() }
        }

        // For example, a completed finish yields the summary status, a failed finishAfter yields
        // "failed" and an interruption with resume yields "interrupted".
        val status = when {
            interrupted -> "interrupted"
            summary != null -> summary.status ?: "failed"
            else -> "failed"
        }
        return BackupRunResult(
            summary = summary,
            status = status,
            files = acceptedFiles + carriedFiles,
            bytes = acceptedBytes,
            uploadedBytes = uploadedBytes,
            reusedBytes = reusedBytes,
            errors = if (finishError != null) errors + EntryError(currentSet ?: "", "", describe(finishError))
            else errors.toList(),
            fatal = finishError,
            durationS = (clock() - started) / 1000.0,
            storageFull = storageFull,
            quotaRefused = quotaRefused.toSet(),
            unchangedCarried = carriedFiles,
            sets = setFiles.keys.map { SetSummary(it, setFiles[it] ?: 0L, setBytes[it] ?: 0L) },
        )
    }

    // Resuming needs the resume option, batch sequencing and a checkpoint store all together.
    private fun canResume(): Boolean = options.resume && options.batchSeq && checkpoint != null

    // Ends the snapshot after a fatal error: partial if anything was accepted, failed otherwise.
    private suspend fun finishAfter(error: Throwable, started: Long): SnapshotSummary? {
        val status = if (acceptedFiles > 0) "partial" else "failed"
        val finishErrors = errors + EntryError(currentSet ?: "", "", "Backup stopped: ${describe(error)}")
        // A failing finish yields a null summary, and afterFinish then runs only when finish
        // returned.
        return runCatching { destination.finish(snapshotId, status, finishErrors, stats(started)) }
            .getOrNull()?.also { afterFinish(false) }
    }

    private fun stats(started: Long) = SnapshotStats(
        files = acceptedFiles + carriedFiles,
        bytes = acceptedBytes,
        uploadedBytes = uploadedBytes,
        reusedBytes = reusedBytes,
        durationS = (clock() - started) / 1000.0,
    )

    // Opens the run on the destination and decides on resume, delta mode and the omission of
    // unchanged files.
    private suspend fun beginRun(sets: List<String>, trigger: String) {
        var state = if (options.resume && options.batchSeq) checkpoint?.load() else null
        val result = destination.beginRun(
            BeginRequest(sets = sets, trigger = trigger, options = options.copy(resume = state != null))
        )
        snapshotId = result.snapshotId
        nextSeq = result.nextSeq
        // A resume is accepted only if the destination agreed and both the snapshot id and the
        // next sequence match the checkpoint.
        if (state != null && result.resumed && state.snapshotId == snapshotId && state.nextSeq == result.nextSeq) {
            resumedKeys = state.accepted
        } else {
            // An unusable checkpoint's keys still reach the ledger as an incomplete run before the
            // checkpoint is cleared.
            if (state != null && state.accepted.isNotEmpty()) {
                // A checkpoint that cannot be resumed still hands its accepted keys to the ledger before it is cleared.
                ledger?.recordRun(state.snapshotId, complete = false, accepted = state.accepted, sentEverything = false, baseWasKnown = false)
            }
            checkpoint?.clear()
        }
        deltaActive = options.isDelta && result.mode == "delta"
        val ledgerState = ledger?.load()
        val baseId = result.start.base?.snapshotId
        // The base is known only in delta mode when the ledger's base snapshot equals the one the
        // destination started from.
        baseKnown = deltaActive && ledgerState != null && baseId != null &&
            ledgerState.baseSnapshotId == baseId
        unconfirmed = ledgerState?.unconfirmed ?: emptySet()
        // Unchanged files may be omitted only against a known base.
        omitUnchanged = baseKnown && options.omitUnchanged
        // Saving right away lets even a run cancelled before its first batch resume.
        saveCheckpoint()
    }

    private fun saveCheckpoint() {
        val cp = checkpoint ?: return
        // Without batch sequencing or a begun snapshot there is nothing a resume could match.
        if (!options.batchSeq || snapshotId.isEmpty()) return
        cp.save(
            ResumeCheckpoint.State(
                snapshotId = snapshotId,
                nextSeq = nextSeq,
                mode = if (deltaActive) "delta" else "full",
                accepted = resumedKeys + acceptedKeys,
            )
        )
    }

    // Clears the checkpoint and records the run in the ledger.
    private fun afterFinish(complete: Boolean) {
        checkpoint?.clear()
        ledger?.recordRun(
            snapshotId = snapshotId,
            complete = complete,
            accepted = resumedKeys + acceptedKeys,
            sentEverything = coversAllSets && !omitUnchanged,
            baseWasKnown = baseKnown,
        )
        if (complete) for ((set, path) in tombstoned) index.remove(destinationKey, set, path)
    }

    // Queues a deletion entry for each indexed path of the set that the listing no longer
    // contains.
    private suspend fun addTombstones(set: String, present: Set<String>) {
        for (path in index.paths(destinationKey, set)) {
            if (path in present) continue
            tombstoned += set to path
            // Deletion entries carry no blocks and a placeholder item. flushEntries never counts
            // them as accepted.
            pendingEntries += BackupEntry(set = set, path = path, size = 0, mtime = 0.0, sha256 = "", blocks = emptyList(), deleted = true) to TOMBSTONE_ITEM
            if (pendingEntries.size >= 1000) flushEntries()
        }
    }

    // quota_exceeded marks storage as full and records the key. Any other code becomes a plain
    // refusal error.
    private fun refuse(refused: RejectedEntry) {
        if (refused.code == "quota_exceeded") {
            storageFull = true
            quotaRefused += ResumeCheckpoint.key(refused.set, refused.path)
            errors += EntryError(refused.set, refused.path, "Storage full: not backed up", refused.code)
        } else {
            errors += EntryError(refused.set, refused.path, "Refused by the destination (${refused.code})", refused.code)
        }
    }

    // Uses the message unless it is null or blank, then the class's simple name.
    private fun describe(error: Throwable): String =
        error.message?.takeIf { it.isNotBlank() } ?: error.javaClass.simpleName

    // Decides for one item whether to use a prebuilt entry, refuse it, reuse, carry or re-read it.
    private suspend fun processItem(item: SourceItem) {
        val key = ResumeCheckpoint.key(item.set, item.path)
        // A prebuilt entry is sent as is under the item's own set and path, and no index record is
        // made for it.
        item.prebuilt?.let {
            bytesDone += maxOf(0L, item.size)
            addEntry(it.copy(set = item.set, path = item.path), item)
            return
        }
        // Held keys are refused with the same error and code as a destination quota refusal.
        if (key in heldKeys) {
            storageFull = true
            bytesDone += maxOf(0L, item.size)
            errors += EntryError(item.set, item.path, "Storage full: not backed up", "quota_exceeded")
            return
        }
        // A non-null record means the index sees this file as unchanged.
        val record = index.match(destinationKey, item.set, item.path, item.size, item.mtime, item.fileId, item.contentHash)
        // An unchanged file already accepted in the resumed snapshot counts as accepted without
        // being sent again.
        if (record != null && key in resumedKeys) {
            reusedBytes += record.size
            bytesDone += record.size
            acceptedFiles++
            acceptedBytes += record.size
            setFiles[item.set] = (setFiles[item.set] ?: 0L) + 1
            setBytes[item.set] = (setBytes[item.set] ?: 0L) + record.size
            return
        }
        // With omitUnchanged, an unchanged file is skipped and counted as carried. One that still wants a thumbnail
        // (within the backfill budget) falls through so only the thumbnail is made.
        val wantsThumb = record != null && thumbnails.enabled && item.thumbnail != null &&
            !record.thumbDone && backfillLeft > 0
        // Keys the ledger has not confirmed are always sent, even when unchanged.
        if (record != null && omitUnchanged && key !in unconfirmed && !wantsThumb) {
            bytesDone += record.size
            carriedFiles++
            return
        }
        if (record != null) {
            // Unchanged file: reuse the indexed blocks and re-attach the remembered thumbnail.
            reusedBytes += record.size
            bytesDone += record.size
            var attrs = MediaAttrs.with(item.attrs, record.thumb)
            if (wantsThumb) {
                backfillLeft--
                val made = makeThumbnail(item)
                // If no new JPEG is made, the remembered thumb is kept. thumbDone is still set, so
                // the backfill is not tried again.
                val thumb = made.ref ?: record.thumb
                attrs = MediaAttrs.with(item.attrs, thumb, made.width, made.height, made.durationMs)
                pendingIndex += PendingIndex(item.set, item.path, record.copy(thumb = thumb, thumbDone = true))
            }
            addEntry(
                BackupEntry(
                    set = item.set, path = item.path, size = record.size, mtime = item.mtime,
                    sha256 = record.sha256, blocks = record.blocks, mime = item.mime, attrs = attrs,
                ),
                item,
            )
            return
        }
        val entry = try {
            chunkItem(item, onlyMissing = null) ?: return
        } catch (e: SourceReadException) {
            errors += EntryError(item.set, item.path, describe(e.cause ?: e))
            return
        }
        // New files get a thumbnail only when thumbnails are enabled and the item has a maker.
        val made = if (thumbnails.enabled && item.thumbnail != null) makeThumbnail(item) else MadeThumbnail.NONE
        val thumbed = entry.copy(attrs = MediaAttrs.with(item.attrs, made.ref, made.width, made.height, made.durationMs))
        // The record holds the measured size and hash, not the listed ones, and waits in
        // pendingIndex until the next upload pass.
        pendingIndex += PendingIndex(
            item.set,
            item.path,
            IndexRecord(
                thumbed.size,
                item.mtime,
                item.fileId,
                thumbed.sha256,
                thumbed.blocks,
                item.contentHash,
                made.ref,
                thumbDone = thumbnails.enabled && item.thumbnail != null,
            ),
        )
        addEntry(thumbed, item)
    }

    // Stores a thumbnail JPEG as an ordinary block and returns its reference with the maker's
    // dimensions.
    private suspend fun makeThumbnail(item: SourceItem): MadeThumbnail {
        val made = runMaker(item) ?: return MadeThumbnail.NONE
        // An empty JPEG or one over 65536 bytes is not stored, but the dimensions are kept.
        val jpeg = made.jpeg?.takeIf { it.isNotEmpty() && it.size <= 65536 }
        if (jpeg == null) return MadeThumbnail(null, made.width, made.height, made.durationMs)
        val hash = RepoCrypto.sha256Hex(jpeg)
        addChunk(PendingBlock(hash, jpeg, THUMB_NAME_HINT))
        return MadeThumbnail(BlockRef(hash, jpeg.size.toLong()), made.width, made.height, made.durationMs)
    }

    // Any failure of the maker, including running out of memory, means no thumbnail. Cancellation
    // is passed on.
    private suspend fun runMaker(item: SourceItem): MediaThumbnail? {
        val maker = item.thumbnail ?: return null
        return try {
            maker()
        } catch (c: kotlinx.coroutines.CancellationException) {
            throw c
        } catch (_: Exception) {
            null
        } catch (_: OutOfMemoryError) {
            null
        }
    }

    // Re-makes the thumbnail of an entry whose thumb block the destination reports missing and buffers it again;
    // drops the thumb from the attrs when none can be made.
    private suspend fun rebufferThumbnail(item: SourceItem, attrs: JsonObject?, missing: Set<String>): JsonObject? {
        // Attrs without a thumb, or with a thumb that is not missing, are returned unchanged.
        val thumb = MediaAttrs.thumbOf(attrs) ?: return attrs
        if (thumb.sha256 !in missing) return attrs
        val jpeg = runMaker(item)?.jpeg?.takeIf { it.isNotEmpty() && it.size <= 65536 }
        // The attrs are copied before the thumb is removed, so the original entry's attrs are left
        // as they were.
        if (jpeg == null) return attrs?.deepCopy()?.also { it.remove("thumb") }
        val hash = RepoCrypto.sha256Hex(jpeg)
        // This bypasses addChunk, so it never triggers an upload. The block goes out with the next
        // upload pass.
        if (hash !in bufferedHashes) {
            buffered += PendingBlock(hash, jpeg, THUMB_NAME_HINT)
            bufferedHashes += hash
            bufferedSize += jpeg.size
        }
        return MediaAttrs.with(attrs, BlockRef(hash, jpeg.size.toLong()))
    }

    // onlyMissing == null: every block goes through addChunk. Otherwise only the listed blocks that are not
    // buffered yet are buffered again.
    private suspend fun chunkItem(item: SourceItem, onlyMissing: Set<String>?, attrs: JsonObject? = item.attrs): BackupEntry? {
        // A failure to open the source becomes a SourceReadException, so only that file is
        // reported.
        val stream: InputStream = try {
            item.open()
        } catch (c: kotlinx.coroutines.CancellationException) {
            throw c
        } catch (e: Exception) {
            throw SourceReadException(e)
        }
        val blocks = mutableListOf<BlockRef>()
        val chunker = ScdcChunker(stream)
        try {
            while (true) {
                val chunk = try {
                    chunker.next()
                } catch (c: kotlinx.coroutines.CancellationException) {
                    throw c
                } catch (e: Exception) {
                    throw SourceReadException(e)
                } ?: break
                // Every chunk is listed even in onlyMissing mode, so the rebuilt entry always
                // names all of its blocks.
                blocks += chunk.ref()
                if (onlyMissing == null) {
                    // Progress bytes advance only on the first pass. Re-reads for missing blocks
                    // do not count them again.
                    bytesDone += chunk.size
                    addChunk(PendingBlock(chunk.sha256, chunk.data, item.path))
                    report()
                } else if (chunk.sha256 in onlyMissing && chunk.sha256 !in bufferedHashes) {
                    buffered += PendingBlock(chunk.sha256, chunk.data, item.path)
                    bufferedHashes += chunk.sha256
                    bufferedSize += chunk.size
                    // These hashes are already known to be missing, so the destination is not
                    // asked again before uploading.
                    if (bufferedSize >= bufferBytes) uploadBuffered(queryFirst = false)
                }
            }
        } finally {
            runCatching { stream.close() }
        }
        // The size comes from the bytes actually read, which can differ from the listed item size.
        return BackupEntry(item.set, item.path, chunker.bytesRead, item.mtime, chunker.wholeFileSha256, blocks, mime = item.mime, attrs = attrs)
    }

    // Buffers a block unless it is already confirmed or buffered, in which case its size counts as
    // reused. A full buffer is uploaded.
    private suspend fun addChunk(block: PendingBlock) {
        if (block.sha256 in confirmed || block.sha256 in bufferedHashes) {
            reusedBytes += block.data.size
            return
        }
        buffered += block
        bufferedHashes += block.sha256
        bufferedSize += block.data.size
        if (bufferedSize >= bufferBytes) uploadBuffered(queryFirst = true)
    }

    // Uploads the buffer and then parks the pending index records, which happens even when the
    // buffer is empty.
    private suspend fun uploadBuffered(queryFirst: Boolean) {
        if (buffered.isNotEmpty()) {
            val present = if (queryFirst) {
                // With queryFirst, only the hashes the destination reports missing are uploaded.
                // Without it, every buffered block is uploaded.
                destination.missing(buffered.map { it.sha256 }).toHashSet()
            } else {
                bufferedHashes.toHashSet()
            }
            val toUpload = buffered.filter { it.sha256 in present }
            // Blocks the destination already has count as reused bytes.
            reusedBytes += buffered.filter { it.sha256 !in present }.sumOf { it.data.size.toLong() }
            upload(toUpload)
            uploadedBytes += toUpload.sumOf { it.data.size.toLong() }
            // Every buffered hash is marked confirmed, whether uploaded or skipped, so later
            // copies are not buffered again.
            confirmed += bufferedHashes
            buffered.clear()
            bufferedHashes.clear()
            bufferedSize = 0
            report()
        }
        // Pending index records wait in storedIndex until their entry is accepted.
        for (pending in pendingIndex) storedIndex[ResumeCheckpoint.key(pending.set, pending.path)] = pending
        pendingIndex.clear()
    }

    // Packs blocks into batches (each under the batch block cap and maxBatchBytes) and uploads them in parallel.
    private suspend fun upload(blocks: List<PendingBlock>) {
        if (blocks.isEmpty()) return
        val groups = mutableListOf<List<PendingBlock>>()
        if (destination.supportsBatch) {
            var current = mutableListOf<PendingBlock>()
            var currentBytes = 0
            for (block in blocks) {
                val weight = block.data.size + FRAME_OVERHEAD
                // Blocks of 1 MiB or more, or heavier than a whole batch, are sent alone.
                if (block.data.size >= 1048576 || weight > maxBatchBytes) {
                    groups += listOf(block)
                    continue
                }
                // Each block weighs its size plus 36. For example, with maxBatchBytes 1000000 two
                // 600000-byte blocks weigh 1200072 together, so the second block starts a new
                // group.
                if (current.isNotEmpty() && currentBytes + weight > maxBatchBytes) {
                    groups += current
                    current = mutableListOf()
                    currentBytes = 0
                }
                current += block
                currentBytes += weight
            }
            if (current.isNotEmpty()) groups += current
        } else {
            blocks.forEach { groups += listOf(it) }
        }
        // The semaphore is shared by all groups, so at most parallelism of them proceed at once.
        val permits = Semaphore(parallelism.coerceAtLeast(1))
        coroutineScope {
            groups.map { group ->
                async {
                    uploadGroup(permits, group, this@BackupEngine)
                }
            }.awaitAll()
        }
    }

    private suspend fun addEntry(entry: BackupEntry, item: SourceItem) {
        pendingEntries += entry to item
        // Entries are sent in batches of 1000.
        if (pendingEntries.size >= 1000) flushEntries()
    }

    // Sends pending entries, counts the accepted ones and handles refusals, with one retry for
    // missing blocks.
    private suspend fun flushEntries() {
        // Blocks are uploaded first so the destination already holds what the entries reference.
        uploadBuffered(queryFirst = true)
        if (pendingEntries.isEmpty()) return
        val batch = pendingEntries.toList()
        pendingEntries.clear()
        val rejected = sendEntries(batch.map { it.first })
        val rejectedKeys = rejected.mapTo(HashSet()) { it.set to it.path }
        // Entries the destination accepted are counted right away.
        for ((entry, _) in batch) {
            if (!entry.deleted && entry.set to entry.path !in rejectedKeys) countAccepted(entry)
        }
        // The checkpoint then includes this batch's accepted keys.
        saveCheckpoint()
        if (rejected.isEmpty()) return
        val retry = mutableListOf<BackupEntry>()
        for (refused in rejected) {
            val original = batch.firstOrNull { it.first.set == refused.set && it.first.path == refused.path }
            // A refused file leaves the index, so a later run reads it again instead of reusing
            // the record.
            index.remove(destinationKey, refused.set, refused.path)
            storedIndex.remove(ResumeCheckpoint.key(refused.set, refused.path))
            if (original != null && refused.code == "missing_blocks") {
                val missing = refused.missing.toHashSet()
                // The missing hashes are unconfirmed again, so later addChunk calls buffer them
                // once more.
                confirmed.removeAll(missing)
                val item = original.second
                val attrs = rebufferThumbnail(item, original.first.attrs, missing)
                val rebuilt = try {
                    // The file is re-read, buffering only the missing blocks not already in the
                    // buffer.
                    chunkItem(item, onlyMissing = missing, attrs = attrs)
                } catch (e: SourceReadException) {
                    errors += EntryError(refused.set, refused.path, describe(e.cause ?: e))
                    null
                }
                // A file that cannot be re-read stays as an error and is not retried.
                if (rebuilt != null) {
                    pendingIndex += PendingIndex(
                        refused.set,
                        refused.path,
                        IndexRecord(
                            rebuilt.size, item.mtime, item.fileId, rebuilt.sha256, rebuilt.blocks,
                            contentHash = item.contentHash, thumb = MediaAttrs.thumbOf(attrs),
                            thumbDone = thumbnails.enabled && item.thumbnail != null,
                        ),
                    )
                    retry += rebuilt
                }
            } else {
                refuse(refused)
            }
        }
        if (retry.isEmpty()) return
        // The destination is asked again about every block of the retried entries, since other
        // blocks may be gone as well.
        val needed = destination.missing(retry.flatMap { it.blocks.map { b -> b.sha256 } }).toHashSet()
        // Blocks already buffered will go out with the upload below, so they are not read again.
        needed.removeAll(bufferedHashes)
        for (entry in retry) {
            val needHere = entry.blocks.map { it.sha256 }.filter { it in needed }.toHashSet()
            if (needHere.isEmpty()) continue
            // Each retried entry came from this batch, so its source item is found there.
            val item = batch.first { it.first.set == entry.set && it.first.path == entry.path }.second
            try {
                chunkItem(item, onlyMissing = needHere, attrs = entry.attrs)
            } catch (e: SourceReadException) {
                errors += EntryError(entry.set, entry.path, describe(e.cause ?: e))
            }
        }
        // Everything buffered is uploaded before the retry, with no further query.
        uploadBuffered(queryFirst = false)
        val second = sendEntries(retry)
        val secondKeys = second.mapTo(HashSet()) { it.set to it.path }
        for (entry in retry) {
            // Entries refused a second time leave the index and are reported, and they are not
            // tried again.
            if (entry.set to entry.path in secondKeys) index.remove(destinationKey, entry.set, entry.path) else countAccepted(entry)
        }
        saveCheckpoint()
        second.forEach { refuse(it) }
    }

    // Sends one entry batch and returns the refusals. With sequencing on, it retries as described
    // below.
    private suspend fun sendEntries(entries: List<BackupEntry>): List<RejectedEntry> {
        // Without sequencing, one plain send is made with no retries.
        if (!options.batchSeq) return destination.addEntriesRun(snapshotId, entries, batchSeq = null).rejected
        var attempts = 0
        while (true) {
            try {
                val added = destination.addEntriesRun(snapshotId, entries, batchSeq = nextSeq)
                nextSeq++
                return added.rejected
            } catch (gap: BatchGapException) {
                // A sequence gap is resynced only once. A second gap fails the send.
                if (attempts >= 1) throw gap
                attempts++
                nextSeq = gap.nextSeq
                // After a resync the resumed keys can no longer be trusted.
                resumedKeys = emptySet()
            } catch (e: IOException) {
                // Transient transport trouble is worth a retry; host-requested interruption and definitive 4xx
                // rejections are not.
                if (e is BackupInterruptedException) throw e
                if (e is StrataApiException && e.httpStatus in 400..499) throw e
                // attempts is shared with gap resyncs. With no gaps, a batch is sent at most three
                // times before the IOException is thrown.
                if (attempts >= ENTRY_RETRIES) throw e
                attempts++
            }
        }
    }

    companion object {
        const val PARALLEL_UNMETERED = 6
        const val PARALLEL_METERED = 4
        /**
         * Uploads start once 32 MiB of new blocks are buffered.
         */
        const val DEFAULT_BUFFER_BYTES: Long = 32 * 1024 * 1024
        /**
         * Per-block weight added when packing batches against maxBatchBytes.
         */
        private const val FRAME_OVERHEAD = 36
        private const val ENTRY_RETRIES = 2
        private const val THUMB_NAME_HINT = "thumbnail.jpg"
        // Placeholder source item paired with tombstone entries.
        private val TOMBSTONE_ITEM = SourceItem(path = "", set = "", size = 0, mtime = 0.0, fileId = "", mime = "", open = { ByteArrayInputStream(ByteArray(0)) })
    }
}
