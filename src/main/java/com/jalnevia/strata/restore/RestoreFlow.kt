package com.jalnevia.strata.restore

import com.jalnevia.strata.backup.BackupEntry
import com.jalnevia.strata.backup.EntryError
import java.util.concurrent.CancellationException

/**
 * Restores backup entries one by one, in [RESTORE_ORDER] and with photos newest first.
 * Entries the checkpoint already marks done are counted but not written again. Progress
 * is reported as [FlowProgress], including per-set counts and bytes.
 */
class RestoreFlow(private val checkpoint: RestoreCheckpoint?) {

    suspend fun run(
        entries: List<BackupEntry>,
        write: suspend (BackupEntry, onProgress: (Long) -> Unit) -> EntryOutcome,
        onProgress: (FlowProgress) -> Unit = {},
    ): FlowResult {
        val ordered = order(entries)
        // Per-set entry count and byte totals.
        val setTotals = ordered.groupingBy { it.set }.fold(0 to 0L) { acc, e ->
            (acc.first + 1) to (acc.second + e.size)
        }
        val setDone = HashMap<String, Int>()
        val setDoneBytes = HashMap<String, Long>()

        // Includes checkpointed entries, which are counted as done without being written.
        val totalBytes = ordered.sumOf { it.size }
        var doneCount = 0
        var doneBytes = 0L
        var restored = 0
        var skippedExists = 0
        var skippedDone = 0
        val errors = ArrayList<EntryError>()

        fun emit(current: BackupEntry?) = onProgress(
            FlowProgress(
                filesDone = doneCount, filesTotal = ordered.size,
                bytesDone = doneBytes, bytesTotal = totalBytes,
                current = current?.path, set = current?.set,
                sets = setTotals.map { (set, total) ->
                    SetProgress(set, setDone[set] ?: 0, total.first, setDoneBytes[set] ?: 0L, total.second)
                },
            )
        )

        for (e in ordered) {
            // Already restored according to the checkpoint: count it, don't re-write.
            if (checkpoint?.isDone(e) == true) {
                // No frame is emitted for checkpointed entries; the next frame includes them.
                skippedDone += 1
                doneCount += 1; doneBytes += e.size
                setDone[e.set] = (setDone[e.set] ?: 0) + 1
                setDoneBytes[e.set] = (setDoneBytes[e.set] ?: 0L) + e.size
                continue
            }
            // Report the item about to be written (no byte progress yet).
            emit(e)
            var written = 0L
            try {
                when (write(e) { delta -> written += delta; doneBytes += delta; setDoneBytes[e.set] = (setDoneBytes[e.set] ?: 0L) + delta }) {
                    // Any outcome other than RESTORED counts as skippedExists.
                    EntryOutcome.RESTORED -> restored += 1
                    else -> skippedExists += 1
                }
                // Marked only after write returns, so an entry whose write throws stays unmarked
                // and is tried again on a later run.
                checkpoint?.markDone(e)
                // Reconcile byte progress to the item's declared size in case bytes came in
                // coarser (or the sink didn't report them).
                val leftover = (e.size - written).coerceAtLeast(0)
                // Example: size 1000, sink reported 600, so 400 is added here. Leftover is never
                // negative, so over-reporting is not subtracted back.
                doneBytes += leftover; setDoneBytes[e.set] = (setDoneBytes[e.set] ?: 0L) + leftover
            } catch (ce: CancellationException) {
                // CancellationException is an Exception, so it must be caught first and rethrown;
                // otherwise cancelling the coroutine would be recorded as an entry error and the
                // loop would go on.
                throw ce
            } catch (t: Exception) {
                errors += EntryError(e.set, e.path, t.message ?: t.javaClass.simpleName)
            }
            // Failed entries still count as done so that done reaches total, but only the bytes
            // reported before the failure are counted.
            doneCount += 1; setDone[e.set] = (setDone[e.set] ?: 0) + 1
        }
        emit(null) // final frame
        return FlowResult(restored, skippedExists, skippedDone, errors)
    }

    /**
     * Unlisted sets rank RESTORE_ORDER.size (8) and sort among themselves by name.
     */
    companion object {
        /** Set restore order; sets not listed here go after all listed ones. */
        val RESTORE_ORDER = listOf("contacts", "calendar", "photos", "audio", "messages", "calls", "apps", "device")

        /** Orders by set rank, then set name, then newest-first for photos, then original index (stable). */
        fun order(entries: List<BackupEntry>): List<BackupEntry> =
            entries.withIndex().sortedWith(
                compareBy<IndexedValue<BackupEntry>>(
                    { (_, e) -> RESTORE_ORDER.indexOf(e.set).let { if (it < 0) RESTORE_ORDER.size else it } },
                    { (_, e) -> e.set },
                    // Descending timestamp for photos; 0 for other sets so ties fall to the index.
                    { (_, e) -> if (e.set == "photos") -takenMs(e) else 0L },
                    { (i, _) -> i },
                )
            ).map { it.value }

        /** The entry's positive date_taken attribute in ms, falling back to its mtime in ms. */
        private fun takenMs(e: BackupEntry): Long =
            e.attr("date_taken")?.toLongOrNull()?.takeIf { it > 0 } ?: (e.mtime * 1000).toLong()
    }
}
