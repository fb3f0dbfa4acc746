package com.jalnevia.strata.backup

/**
 * A snapshot of a running backup. Progress is byte-based: see [fraction].
 */
data class BackupProgress(
    val phase: Phase,
    /** The backup-set being processed, or null. */
    val set: String?,
    val filesDone: Int,
    val filesTotal: Int,
    val bytesDone: Long,
    val bytesTotal: Long,
    /** Bytes uploaded during this run. */
    val uploadedBytes: Long,
) {
    enum class Phase { PREPARING, SCANNING, BACKING_UP, FINISHING }

    /** [bytesDone] over [bytesTotal], clamped to [0,1]; 0 when the total is unknown. */
    val fraction: Float
        get() = if (bytesTotal > 0) (bytesDone.toFloat() / bytesTotal).coerceIn(0f, 1f) else 0f
}
