package com.jalnevia.strata.ui.backup

import com.jalnevia.strata.backup.DestinationConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Tries the passphrase off the main thread and hands the outcome to [onDone]. */
internal suspend fun BackupViewModel.unlockAndReport(
    config: DestinationConfig,
    passphrase: String,
    onDone: (Boolean) -> Unit,
) {
    // Opening runs on the IO dispatcher. onDone runs back in the caller's context once withContext
    // returns.
    val ok = withContext(Dispatchers.IO) { tryOpen(config, passphrase) }
    onDone(ok)
}
