/*
 * Handles a format picked for an existing destination; picking the format it already has
 * (effectiveFormat) does nothing, so no prompt or view model call happens.
 */
package com.jalnevia.strata.ui.backup

// Changing a destination to the Strata format asks for the encryption choice
// first; any other format is changed directly.
internal class ChangeFormatCallback(
    private val config: com.jalnevia.strata.backup.DestinationConfig,
    private val fragment: com.jalnevia.strata.ui.backup.BackupFragment,
) : (String) -> Unit {

    override fun invoke(format: String) {
        if (format != config.effectiveFormat) {
            // Shared by both branches so either path ends with the same success snackbar.
            val done: (Boolean) -> Unit =
                com.jalnevia.strata.ui.backup.ChangeFormatDoneCallback(fragment, format)
            if (format == "strata") {
                // The first argument is true only for "webdav" destinations; the encryption
                // callback then calls changeFormat with the passphrase.
                fragment.askEncryption(
                    "webdav" == config.kind,
                    com.jalnevia.strata.ui.backup.ChangeFormatEncryptionCallback(
                        fragment,
                        config,
                        format,
                        done,
                    ),
                )
            } else {
                // Other formats change with a null passphrase.
                fragment.vm.changeFormat(config, format, null, done)
            }
        }
    }
}
