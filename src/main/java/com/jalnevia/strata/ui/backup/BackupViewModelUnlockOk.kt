package com.jalnevia.strata.ui.backup

import com.jalnevia.strata.backup.DestinationConfig
import com.jalnevia.strata.backup.RepositoryDestination

/**
 * Opens the repository with [passphrase]. On failure the reason is shown
 * to the user and the result is false.
 */
@Suppress("TooGenericExceptionCaught")
internal suspend fun BackupViewModel.tryOpen(
    config: DestinationConfig,
    passphrase: String,
): Boolean =
    try {
        // A destination that isn't a RepositoryDestination fails the cast, and like any open
        // failure it is caught, shown to the user and returns false.
        val dest = factory.create(config, passphrase)
        (dest as RepositoryDestination).openRepository()
        true
    } catch (e: Exception) {
        say(e.describe())
        false
    }
