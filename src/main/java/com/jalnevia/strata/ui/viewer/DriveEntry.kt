package com.jalnevia.strata.ui.viewer

/** One row of a remote listing — the drive's notion of an entry. */
data class DriveEntry(
    val name: String,
    val isDir: Boolean,
    val size: Long,
    /** Seconds since the epoch. */
    val modifiedSeconds: Double?,
)
