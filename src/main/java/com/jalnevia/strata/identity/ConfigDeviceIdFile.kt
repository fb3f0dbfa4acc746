package com.jalnevia.strata.identity

import com.jalnevia.strata.backup.BackupConfigStore
import java.io.File

/**
 * Reads and replaces the device id held in the backup config file.
 */
class ConfigDeviceIdFile(configFile: File) {
    private val store = BackupConfigStore(configFile)
    /**
     * Null means the config holds no device id yet; decide then offers adoption or returns Fresh.
     */
    fun read(): String? = store.storedDeviceId()
    fun replace(deviceId: String) = store.replaceDeviceId(deviceId)
}
