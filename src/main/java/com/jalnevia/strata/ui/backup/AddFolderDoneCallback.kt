/*
 * Confirms a folder destination add with a snackbar, and stays silent when adding failed.
 */
package com.jalnevia.strata.ui.backup

import com.jalnevia.strata.R

// A folder destination was added.
internal class AddFolderDoneCallback(private val fragment: BackupFragment) : (Boolean) -> Unit {

    override fun invoke(added: Boolean) {
        if (added) BackupUi.snack(fragment, fragment.getString(R.string.backup_destination_added))
    }
}
