package com.jalnevia.strata.ui.backup

import com.jalnevia.strata.backup.BackupSecrets
import com.jalnevia.strata.backup.WebDavRepoStorage

/** Check the address and credentials before saving, reporting why they failed. */
internal fun probeWebDav(
    model: BackupViewModel,
    url: String,
    user: String,
    password: String,
    id: String,
): Boolean = try {
    WebDavRepoStorage.probe(url, user, password)
    // Stored only after probe returns without throwing, so rejected credentials are never kept.
    BackupSecrets(model.app).setWebdavPassword(id, password)
    true
} catch (e: Exception) {
    model.say("WebDAV: ${model.describe(e)}")
    false
}
