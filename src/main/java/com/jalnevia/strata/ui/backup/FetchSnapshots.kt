package com.jalnevia.strata.ui.backup

import com.jalnevia.strata.backup.BackupHistory
import com.jalnevia.strata.backup.SnapshotReader
import com.jalnevia.strata.backup.SnapshotSummary

/**
 * Remember the last run for the open destination, then list its snapshots.
 */
internal suspend fun BackupViewModel.fetchSnapshots(
    destination: SnapshotReader, deviceId: String,
): List<SnapshotSummary> {
    // Null when no id is recorded or the history lookup fails, so the lookup never blocks listing.
    restoreLastRun = restoreDestinationId?.let {
        runCatching { BackupHistory(app).lastFor(it) }.getOrNull()
    }
    return try {
        destination.listSnapshots(deviceId)
    } catch (t: Throwable) {
        say(describe(t)); emptyList()
    }
}
