/*
 * Turns a check of this phone's latest backup into one line for the user: the destination built
 * from the config verifies blocks for this device's id, and any exception along the way comes back
 * as its description instead of being thrown.
 */
package com.jalnevia.strata.ui.backup

import com.jalnevia.strata.backup.DestinationConfig
import com.jalnevia.strata.backup.RepositoryDestination

/** What to tell the user after checking this phone's latest backup on the destination. */
@Suppress("TooGenericExceptionCaught")
internal suspend fun BackupViewModel.verifyText(config: DestinationConfig): String {
    return try {
        val dest = factory.create(config)
        // Destinations that aren't repositories get a fixed message and skip verification.
        val repository = dest as? RepositoryDestination ?: return "Strata verifies every block on the server"
        val finding = repository.verifyLatest(store.deviceId())
        if (finding == null) {
            "No backup of this phone there yet"
        } else if (finding.ok) {
            "Verified ${finding.blocksChecked} blocks"
        } else {
            "${finding.missing.size} blocks missing, ${finding.corrupt.size} damaged: run a backup to repair"
        }
    } catch (e: Exception) {
        e.describe()
    }
}
