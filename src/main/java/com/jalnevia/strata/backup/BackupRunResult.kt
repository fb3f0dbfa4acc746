package com.jalnevia.strata.backup

/**
 * What one run to one destination came to, from the engine or from a common-format repository.
 * The counts are named as in [SnapshotStats]; [quotaRefused] holds the keys the destination
 * refused for quota, and [fatal] the error that ended the run, if one did.
 */
class BackupRunResult(
    val summary: SnapshotSummary?,
    val status: String,
    val files: Long,
    val bytes: Long,
    val uploadedBytes: Long,
    val reusedBytes: Long,
    val errors: List<EntryError>,
    val fatal: Throwable?,
    val durationS: Double,
    val storageFull: Boolean = false,
    val quotaRefused: Set<String> = emptySet(),
    val unchangedCarried: Long = 0,
    val sets: List<SetSummary> = summary?.sets.orEmpty(),
)
