package com.jalnevia.strata.backup

import java.util.concurrent.CancellationException

/**
 * Reads a destination's snapshots for photo entries that are marked as freed
 * and adds them to the [FreedIndex].
 */
object FreedSources {

    /**
     * The snapshots a full seed reads, in read order: the first complete or
     * partial snapshot and the first complete one, without duplicates.
     */
    fun snapshotsToRead(snapshots: List<SnapshotSummary>): List<String> {
        // Other statuses are never read. For example, [partial A, complete B, complete C] reads A
        // then B; if the first candidate is complete, only it is read.
        val candidates = snapshots.filter { it.status == "complete" || it.status == "partial" }
        return listOfNotNull(candidates.firstOrNull()?.snapshotId,
            candidates.firstOrNull { it.isComplete }?.snapshotId).distinct()
    }

    /**
     * Reads the freed, non-deleted photo entries of the device's snapshots.
     *
     * Entries are keyed by set and path; only the first occurrence of a key is
     * considered, whether or not it is freed.
     */
    suspend fun read(reader: SnapshotReader, deviceId: String, destinationId: String): List<FreedItem> {
        val seen = HashSet<String>()
        val found = ArrayList<FreedItem>()
        for (snap in snapshotsToRead(reader.listSnapshots(deviceId))) {
            for (entry in reader.readEntries(deviceId, snap, "photos")) {
                if (entry.deleted) continue
                // NUL separates set from path so distinct pairs keep distinct keys.
                val key = entry.set + "\u0000" + entry.path
                // The key is claimed before the freed check, so a non-freed first copy hides freed
                // copies in later snapshots; deleted entries claim nothing.
                if (seen.add(key) && entry.isFreed) found.add(FreedItem(destinationId, snap, entry, 0L))
            }
        }
        return found
    }

    /**
     * Adds read records to the index. Returns how many were new.
     *
     * An item is new if no record for [destinationId] already has its path.
     * Adopted records are stamped with [destinationId].
     */
    fun adopt(index: FreedIndex, found: List<FreedItem>, destinationId: String): Int {
        val known = index.all()
            .filter { it.destinationId == destinationId }
            .mapTo(HashSet()) { it.entry.path }
        var added = 0
        // Matched by path only. Known also grows here, so duplicate paths within found are added
        // once.
        for (item in found) if (known.add(item.entry.path)) {
            index.add(item.copy(destinationId = destinationId)); added++
        }
        return added
    }

    /**
     * Seeds the index from the destination unless [marker] says it was already
     * read for [deviceId], then returns the index's records for [destinationId].
     */
    suspend fun forRun(
        reader: SnapshotReader,
        deviceId: String,
        destinationId: String,
        index: FreedIndex,
        marker: FreedSeedMarker,
    ): List<FreedItem> {
        if (!marker.isReadFor(deviceId)) {
            // A failed read is not marked, so the next run tries again.
            val found = try {
                read(reader, deviceId, destinationId)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
            if (found != null) {
                adopt(index, found, destinationId)
                marker.markRead(deviceId)
            }
        }
        return index.all().filter { it.destinationId == destinationId }
    }
}
