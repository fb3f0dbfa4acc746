package com.jalnevia.strata.ui.backup

import com.jalnevia.strata.backup.FreeUpSpace

/** The free-up tool, or null when it can't be created. */
internal fun freeUpSpaceOrNull(model: BackupViewModel): FreeUpSpace? =
    runCatching { model.freeUpSpace() }.getOrNull()

/**
 * [FreeUpSpace], or null when it can't be had.
 */
@JvmName("freeUpSpaceOrNullOf")
private fun BackupViewModel.freeUpSpaceOrNull(): FreeUpSpace? =
    runCatching { freeUpSpace() }.getOrNull()
