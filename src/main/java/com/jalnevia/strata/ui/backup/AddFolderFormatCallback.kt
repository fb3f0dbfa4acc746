/*
 * Acts on the format picked for a new folder destination: "strata" first goes through the
 * encryption prompt, whose callback then adds the folder, while any other format is added at once
 * with no passphrase; both report through AddFolderDoneCallback.
 */
package com.jalnevia.strata.ui.backup

internal class AddFolderFormatCallback(
    private val fragment: com.jalnevia.strata.ui.backup.BackupFragment,
    private val uri: android.net.Uri,
) : (String) -> Unit {

    override fun invoke(format: String) {
        val added: (Boolean) -> Unit = AddFolderDoneCallback(fragment)
        if (format == "strata") {
            fragment.askEncryption(
                false,
                com.jalnevia.strata.ui.backup.AddFolderEncryptionCallback(
                    fragment,
                    uri,
                    format,
                    added,
                ),
            )
        } else {
            fragment.vm.addFolder(uri, null, format, added)
        }
    }
}
