/*
 * Progress callback that ignores every BackupProgress update, for callers wanting no reporting.
 */
package com.jalnevia.strata.backup.formats

import com.jalnevia.strata.backup.BackupProgress

internal object NoOpProgress : (BackupProgress) -> Unit {
    override fun `invoke`(progress: BackupProgress) = Unit
}
