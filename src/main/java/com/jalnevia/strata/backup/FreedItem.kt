package com.jalnevia.strata.backup

/**
 * A backed-up copy on a destination whose [entry] is marked as freed.
 *
 * [destinationId] is the destination that holds this copy; [snapshotId] and
 * [entry] identify the copy within its manifest. [freedAt] is when the record
 * was made, [how] tells how it came about, and [deviceId] optionally names the
 * device it relates to.
 */
data class FreedItem(
    val destinationId: String,
    val snapshotId: String,
    val entry: BackupEntry,
    val freedAt: Long,
    val how: String = HOW_MANUAL,
    val deviceId: String? = null,
) {
    /** The last segment of the entry's path. */
    val displayName: String get() = entry.path.substringAfterLast('/')

    /**
     * Values for [how]. A record built without naming one gets [HOW_MANUAL]; this includes those
     * that [FreedSources.read] creates.
     */
    companion object {
        const val HOW_MANUAL = "manual"

        const val HOW_AUTO = "auto"

        const val HOW_RESTORE = "restore"
    }
}
