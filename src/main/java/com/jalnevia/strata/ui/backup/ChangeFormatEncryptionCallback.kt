package com.jalnevia.strata.ui.backup

// Changes the format once the encryption choice has been made.
internal class ChangeFormatEncryptionCallback(
    private val fragment: com.jalnevia.strata.ui.backup.BackupFragment,
    private val config: com.jalnevia.strata.backup.DestinationConfig,
    private val format: String,
    private val done: (Boolean) -> Unit,
) : (String?) -> Unit {

    /**
     * The passphrase may be null and is passed to changeFormat as it stands.
     */
    override fun invoke(passphrase: String?) {
        fragment.vm.changeFormat(config, format, passphrase, done)
    }
}
