package com.jalnevia.strata.ui.backup

import com.jalnevia.strata.backup.DestinationConfig
import com.jalnevia.strata.backup.DeviceRecord
import com.jalnevia.strata.backup.formats.FormatRepository

/**
 * Close any open restore source, open the new one, and report its devices.
 */
internal suspend fun BackupViewModel.fetchDevices(
    config: DestinationConfig, passphrase: String?,
): List<DeviceRecord> = try {
    (restoreDestination as? FormatRepository)?.close()
    val reader = factory.reader(config, passphrase)
    // The reader and its config id are set together, because fetchSnapshots looks up the last run
    // by this id.
    restoreDestination = reader
    restoreDestinationId = config.id
    reader.listDevices()
} catch (e: Exception) {
    say(describe(e))
    emptyList()
}
