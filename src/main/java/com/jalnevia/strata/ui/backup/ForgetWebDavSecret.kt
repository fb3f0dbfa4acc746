package com.jalnevia.strata.ui.backup

import com.jalnevia.strata.backup.BackupSecrets

/** Forget the stored WebDAV password for a destination. */
internal fun forgetWebDavSecret(model: BackupViewModel, id: String) {
    // Removes only this id's password; the saved destination is untouched.
    BackupSecrets(model.app).forget(id)
}
