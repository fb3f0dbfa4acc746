package com.jalnevia.strata.backup

import java.io.OutputStream

/**
 * Streams an entry's content to an output, reporting progress through [onBytes].
 */
interface EntryContent {
    suspend fun copy(deviceId: String, snapshotId: String, entry: BackupEntry, out: OutputStream, onBytes: (Long) -> Unit)
}
