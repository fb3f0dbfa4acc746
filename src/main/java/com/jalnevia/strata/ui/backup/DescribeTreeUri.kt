package com.jalnevia.strata.ui.backup

import android.net.Uri

import com.jalnevia.strata.backup.SafRepoStorage

/** Describe an allowed-folder tree in words. */
internal fun describeTreeUri(model: BackupViewModel, treeUri: Uri) =
    SafRepoStorage.describe(model.app, treeUri)
