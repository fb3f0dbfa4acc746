/*
 * Opens a search hit's parent folder, then shows actions for its file name.
 */
package com.jalnevia.strata

import com.jalnevia.strata.data.DriveLocation
import com.jalnevia.strata.data.FileItem

internal class SearchPathOpener(private val activity: StrataActivity) : (String) -> Unit {
    override fun invoke(path: String) {
        // For "docs/a.txt" this opens "docs"; a path without a slash opens "".
        activity.viewModel.open(DriveLocation(path.substringBeforeLast('/', "")))
        activity.showItemActions(FileItem(path.substringAfterLast('/')))
    }
}
