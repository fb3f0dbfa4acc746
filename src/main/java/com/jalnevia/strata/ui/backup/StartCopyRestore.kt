package com.jalnevia.strata.ui.backup

import android.content.Context

import com.jalnevia.strata.backup.SnapshotSummary
import com.jalnevia.strata.data.RestoreToDriveStart
import com.jalnevia.strata.data.StrataRepository

/** Submits a v13 copy-to-Drive job. */
suspend fun startCopyRestore(
    context: Context,
    snapshot: SnapshotSummary,
    selection: List<String>,
): RestoreToDriveStart =
    StrataRepository(context).v13().restoreToDrive(snapshot.snapshotId, selection)
