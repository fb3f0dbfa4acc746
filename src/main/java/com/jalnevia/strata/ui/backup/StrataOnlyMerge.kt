package com.jalnevia.strata.ui.backup

import com.jalnevia.strata.backup.BackupEntry
import com.jalnevia.strata.backup.FreedItem

/**
 * Appends the server's freed entries that no local item already covers (matched by set and path),
 * sorted by path, after the local items.
 */
internal object StrataOnlyMerge {
    fun merge(
        local: List<FreedItem>,
        serverFreed: List<BackupEntry>,
        destinationId: String,
        snapshotId: String,
    ): List<FreedItem> {
        // The NUL separator keeps set and path pairs from colliding as keys.
        val seen = local.map { "${it.entry.set}\u0000${it.entry.path}" }.toHashSet()
        // add fails on keys already seen, so a duplicate server entry is added only once.
        val extra = serverFreed
            .filter { it.isFreed && seen.add("${it.set}\u0000${it.path}") }
            .sortedBy { it.path }
            .map { FreedItem(destinationId, snapshotId, it, 0L) }
        return local + extra
    }
}
