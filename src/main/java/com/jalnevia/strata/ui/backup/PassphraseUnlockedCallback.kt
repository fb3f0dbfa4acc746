package com.jalnevia.strata.ui.backup

import com.jalnevia.strata.R

// The backup was unlocked with the entered passphrase.
internal class PassphraseUnlockedCallback(
    private val fragment: BackupFragment,
) : (Boolean) -> Unit {

    override fun invoke(ok: Boolean) {
        // A failed unlock shows nothing; only success gets a snackbar.
        if (ok) BackupUi.snack(fragment, fragment.getString(R.string.backup_unlocked))
    }
}
