package com.jalnevia.strata.backup

/** A reserved snapshot id and the snapshot to base it on, if any. */
data class SnapshotStart(val snapshotId: String, val base: SnapshotSummary?)
