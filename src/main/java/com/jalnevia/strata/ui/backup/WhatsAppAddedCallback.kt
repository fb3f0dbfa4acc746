/*
 * Confirms an added WhatsApp destination with a snackbar whose text includes the label of the
 * variant given at construction; nothing is shown when adding failed.
 */
package com.jalnevia.strata.ui.backup

import com.jalnevia.strata.R
import com.jalnevia.strata.backup.WhatsAppPreset

// A WhatsApp destination was added.
internal class WhatsAppAddedCallback(
    private val fragment: BackupFragment,
    private val variant: WhatsAppPreset.Variant,
) : (Boolean) -> Unit {

    override fun invoke(added: Boolean) {
        if (added) {
            BackupUi.snack(fragment, fragment.getString(R.string.whatsapp_added, variant.label))
        }
    }
}
