/*
 * Repoints a saved folder destination at a newly picked tree by loading its config on the IO
 * dispatcher and saving a copy that carries the new tree and its volume id.
 */
package com.jalnevia.strata.ui.backup

import android.net.Uri
import com.jalnevia.strata.backup.SafRepoStorage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Repoint a saved folder destination at a freshly picked tree.
 */
suspend fun BackupViewModel.regrantDestinationFolder(
    treeUri: Uri,
    destinationId: String?,
    onDone: (Boolean) -> Unit,
) {
    val config = withContext(Dispatchers.IO) { destinationId?.let { store.destination(it) } }
    // A null id, an unknown destination or a kind other than "saf" reports false and saves
    // nothing.
    if (config == null || config.kind != "saf") {
        onDone(false)
        return
    }
    save(
        config.copy(
            treeUri = treeUri.toString(),
            volumeUuid = SafRepoStorage.volumeUuidOf(treeUri),
        ),
    )
    onDone(true)
}
