/*
 * Shows the folder-fixed snackbar only when the fix reported success; false leaves the screen
 * unchanged.
 */
package com.jalnevia.strata.ui.backup

import com.jalnevia.strata.R

// The destination's folder was fixed.
internal class FixFolderDoneCallback(private val fragment: BackupFragment) : (Boolean) -> Unit {

    override fun invoke(fixed: Boolean) {
        if (fixed) BackupUi.snack(fragment, fragment.getString(R.string.dash_fix_folder_done))
    }
}
