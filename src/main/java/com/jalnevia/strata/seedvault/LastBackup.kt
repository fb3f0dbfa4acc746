package com.jalnevia.strata.seedvault

/**
 * Time of the last backup, or `Never` if there has been none.
 */
sealed class LastBackup {
    data class At(val epochMs: Long) : LastBackup()
    /**
     * A single shared object, since having no backup carries no data.
     */
    object Never : LastBackup()
}
