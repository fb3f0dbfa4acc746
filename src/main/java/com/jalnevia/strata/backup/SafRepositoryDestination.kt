/*
 * Wraps the tree URI and label in SafRepoStorage and passes it, with kind, cache directory, access
 * and retention (default 30), to RepositoryDestination.
 */
package com.jalnevia.strata.backup

import android.content.Context
import android.net.Uri
import java.io.File

/** Repository destination over a user-selected SAF tree. */
class SafRepositoryDestination(
    context: Context,
    treeUri: Uri,
    label: String,
    cacheDir: File?,
    access: RepoAccess,
    retention: Int = 30,
) : RepositoryDestination(
    KIND,
    SafRepoStorage(context, treeUri, label),
    cacheDir,
    access,
    retention,
) {
    companion object {
        /**
         * Kind string passed to the superclass by every instance.
         */
        const val KIND = "saf"
    }
}
