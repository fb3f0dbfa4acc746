/*
 * Confirms a successful WebDAV destination add with a snackbar; a false result shows nothing.
 */
package com.jalnevia.strata.ui.backup

import com.jalnevia.strata.R

// The WebDAV destination was added.
internal class WebDavAddedCallback(private val fragment: BackupFragment) : (Boolean) -> Unit {

    override fun invoke(added: Boolean) {
        if (added) BackupUi.snack(fragment, fragment.getString(R.string.backup_destination_added))
    }
}
