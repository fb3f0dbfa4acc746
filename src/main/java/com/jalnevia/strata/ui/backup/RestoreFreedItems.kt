package com.jalnevia.strata.ui.backup

import com.jalnevia.strata.backup.FreeUpSpace
import com.jalnevia.strata.backup.FreedItem

/**
 * Put items back through `FreeUpSpace`, bounded by the backup parallelism.
 */
internal suspend fun BackupViewModel.restoreFreedItems(
    tool: FreeUpSpace, items: List<FreedItem>,
): Pair<Int, List<FreedItem>> =
    tool.bringBack(items, parallelism()) { item, error ->
        say("${item.displayName}: ${describe(error)}")
    }
