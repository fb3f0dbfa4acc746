package com.jalnevia.strata

import com.jalnevia.strata.backup.BackupLauncher
import com.jalnevia.strata.backup.ManualRunOutcome

/** Runs the backup right away and returns the outcome of each part. */
internal suspend fun StrataActivity.handleBackupIntentOutcomes():
    Map<String, ManualRunOutcome> = BackupLauncher.runNowDetailed(applicationContext)
