package com.jalnevia.strata.ui.backup

import com.jalnevia.strata.backup.BackupSets

// Display label for a backup set id.
internal val BackupSetLabel: (String) -> CharSequence = { setId -> BackupSets.label(setId) }
