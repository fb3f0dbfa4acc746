/*
 * Passes the chosen destination format straight on to the fragment's askWebDav step.
 */
package com.jalnevia.strata.ui.backup

internal class ChooseDestinationFormatCallback(
    private val fragment: com.jalnevia.strata.ui.backup.BackupFragment,
) : (String) -> Unit {

    override fun invoke(format: String) {
        fragment.askWebDav(format)
    }
}
