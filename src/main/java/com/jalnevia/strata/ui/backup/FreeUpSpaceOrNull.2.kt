package com.jalnevia.strata.ui.backup

import com.jalnevia.strata.backup.FreeUpSpace

/**
 * [FreeUpSpace], or null when it can't be had.
 */
private fun BackupViewModel.freeUpSpaceOrNull(): FreeUpSpace? =
    runCatching { freeUpSpace() }.getOrNull()
