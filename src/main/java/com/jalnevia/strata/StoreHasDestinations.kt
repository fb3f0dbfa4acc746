/*
 * Reports whether the given backup store has at least one destination configured.
 */
package com.jalnevia.strata

import com.jalnevia.strata.backup.BackupConfigStore

internal class StoreHasDestinations(private val store: BackupConfigStore) {
    suspend operator fun invoke(): Boolean = store.destinations().isNotEmpty()
}
