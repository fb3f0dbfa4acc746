/*
 * Forwards the passphrase from the encryption prompt, including null, with the stored uri and
 * format to the view model's addFolder.
 */
package com.jalnevia.strata.ui.backup

import android.net.Uri

internal class AddFolderEncryptionCallback(
    private val fragment: BackupFragment,
    private val uri: Uri,
    private val format: String,
    private val added: (Boolean) -> Unit,
) : (String?) -> Unit {

    override fun invoke(passphrase: String?) {
        fragment.vm.addFolder(uri, passphrase, format, added)
    }
}
