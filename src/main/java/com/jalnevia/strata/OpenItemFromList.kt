package com.jalnevia.strata

import com.jalnevia.strata.data.FileItem

/** Opens the item chosen in the list. */
internal fun StrataActivity.openItemFromList(item: FileItem) = openItem(item)
