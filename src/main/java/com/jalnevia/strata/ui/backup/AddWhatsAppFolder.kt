package com.jalnevia.strata.ui.backup

import android.net.Uri

import com.jalnevia.strata.backup.FolderSetConfig
import com.jalnevia.strata.backup.WhatsAppPreset

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Add a WhatsApp folder to the destination's folder set. */
internal suspend fun addWhatsAppFolder(
    destinationId: String,
    treeUri: Uri,
    variant: WhatsAppPreset.Variant,
    model: BackupViewModel,
    onDone: (ok: Boolean) -> Unit,
) {
    // Read runs on the IO dispatcher; a deleted destination reports false and saves nothing.
    val current = withContext(Dispatchers.IO) { model.store.destination(destinationId) }
    if (current == null) {
        onDone(false)
        return
    }

    // Replace any earlier grant for the same app rather than stacking duplicates.
    val folders = current.folders.filterNot { it.label == variant.label } +
        FolderSetConfig(variant.label, treeUri.toString())
    // Label is the key, so the new grant ends up last in the list.
    model.save(current.copy(folders = folders))
    onDone(true)
}
