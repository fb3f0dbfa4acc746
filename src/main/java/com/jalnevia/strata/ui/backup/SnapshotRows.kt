package com.jalnevia.strata.ui.backup

import com.jalnevia.strata.R
import com.jalnevia.strata.backup.RunRecord
import com.jalnevia.strata.backup.SnapshotSummary

/**
 * The Snapshots screen's row text as [UiText] — composed from bound data and resolved only where
 * rendered.
 */
internal object SnapshotRows {
    /** The snapshot's file count and size, plus the uploaded size when it is known. */
    fun detail(snapshot: SnapshotSummary): UiText = snapshot.uploadedBytes?.let { wire ->
        UiText(
            R.string.hs_snapshot_detail_new,
            listOf(snapshot.files, Bytes(snapshot.bytes), Bytes(wire)),
        )
    } ?: UiText(
        R.string.hs_snapshot_detail,
        listOf(snapshot.files, Bytes(snapshot.bytes)),
    )

    /**
     * The status word the row shows. A snapshot still "running" on this phone whose last run was
     * interrupted is shown as interrupted; otherwise the snapshot's own status is shown.
     */
    fun status(snapshot: SnapshotSummary, isThisPhone: Boolean, lastRun: RunRecord?): String =
        if (snapshot.status == "running" && isThisPhone && lastRun?.status == "interrupted") {
            "interrupted"
        } else {
            // A running snapshot from another phone, or one whose last run was not interrupted,
            // keeps the status it reports.
            snapshot.status
        }

    /**
     * The list's note: on Strata with a known quota, the shared usage (and limit, when there is
     * one); otherwise a plain note that the repository is shared.
     */
    fun note(quota: Pair<Long, Long>?, isStrata: Boolean): UiText = if (isStrata && quota != null) {
        val (used, total) = quota
        // A total of zero or less counts as no limit. For example, 3 GB used with a total of 0
        // shows only the 3 GB.
        if (total > 0) {
            UiText(
                R.string.hs_snapshots_shared_usage,
                listOf(Bytes(used), Bytes(total)),
            )
        } else {
            UiText(R.string.hs_snapshots_shared_usage_unlimited, listOf(Bytes(used)))
        }
    } else {
        // Also shown on Strata while the quota is still unknown.
        UiText(R.string.hs_snapshots_shared)
    }
}
