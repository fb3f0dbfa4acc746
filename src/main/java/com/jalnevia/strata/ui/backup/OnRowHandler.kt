package com.jalnevia.strata.ui.backup

/** Routes row taps back to [RestoreFragment.onRow]. */
internal class OnRowHandler(private val f: RestoreFragment) : (BackupRow) -> Unit {
    /**
     * Forwards each tapped row unchanged; no filtering happens here.
     */
    override fun invoke(row: BackupRow) = f.onRow(row)
}
