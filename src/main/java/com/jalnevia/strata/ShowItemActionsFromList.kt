package com.jalnevia.strata

import com.jalnevia.strata.data.FileItem

/** Shows the actions for the item chosen in the list. */
internal fun StrataActivity.showItemActionsFromList(item: FileItem) = showItemActions(item)
