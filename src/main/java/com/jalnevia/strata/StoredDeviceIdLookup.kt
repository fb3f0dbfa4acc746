/*
 * Reads the device id saved in the backup store, or null.
 */
package com.jalnevia.strata

import com.jalnevia.strata.backup.BackupConfigStore

internal class StoredDeviceIdLookup(private val store: BackupConfigStore) {
    suspend operator fun invoke(): String? = store.storedDeviceId()
}
