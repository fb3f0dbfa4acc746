package com.jalnevia.strata.backup

import android.net.Uri
import com.jalnevia.strata.restore.EntryOutcome

/**
 * Writes one [BackupEntry] of a restore through [RestoreEngine.writeEntry], passing along the
 * restore's target trees and its shared accumulators, and reporting written bytes to the
 * given callback.
 */
internal class RestoreEntryWriter(
    private val engine: RestoreEngine,
    private val filesTree: Uri?,
    private val directTrees: Map<String, Uri>,
    private val toOpen: MutableList<OpenableFile>,
    private val saved: MutableList<String>,
    private val archives: MutableMap<String, String>,
    private val written: MutableList<String>,
) : suspend (BackupEntry, (Long) -> Unit) -> EntryOutcome {
    /**
     * The same lists are passed on every call, so each entry adds to what earlier entries left
     * there.
     */
    override suspend fun invoke(entry: BackupEntry, onBytes: (Long) -> Unit): EntryOutcome =
        engine.writeEntry(entry, filesTree, directTrees, toOpen, saved, archives, written, onBytes)
}
