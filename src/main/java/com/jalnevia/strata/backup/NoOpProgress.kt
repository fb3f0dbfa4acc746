/*
 * A progress callback that discards every report it is given.
 */
package com.jalnevia.strata.backup

internal object NoOpProgress : (BackupProgress) -> Unit {
    override fun invoke(progress: BackupProgress) {}
}
