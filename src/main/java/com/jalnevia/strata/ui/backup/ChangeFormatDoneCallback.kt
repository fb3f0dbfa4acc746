/*
 * Shows a snackbar naming the new format through formatLabel once a format change succeeded; a
 * failed change shows nothing.
 */
package com.jalnevia.strata.ui.backup

internal class ChangeFormatDoneCallback(
    private val fragment: com.jalnevia.strata.ui.backup.BackupFragment,
    private val format: String,
) : (Boolean) -> Unit {

    override fun invoke(changed: Boolean) {
        if (changed) {
            com.jalnevia.strata.ui.backup.BackupUi.snack(
                fragment,
                fragment.getString(
                    com.jalnevia.strata.R.string.backup_format_changed,
                    fragment.formatLabel(format),
                ),
            )
        }
    }
}
