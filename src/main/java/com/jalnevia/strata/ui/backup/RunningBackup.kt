package com.jalnevia.strata.ui.backup

/**
 * A backup in progress, as the screen shows it.
 *
 * [uploaded] is kept as a raw number so it can be carried forward without re-parsing formatted
 * text.
 */
data class RunningBackup(
    val destinationId: String?,
    val phase: String,
    /** Items handled so far (a fraction's numerator). */
    val filesDone: Int,
    /** Items to handle (the denominator). */
    val filesTotal: Int,
    /** Bytes of the items processed so far. */
    val bytesDone: Long,
    /** Bytes the phase has to process. */
    val bytesTotal: Long,
    /** Bytes written so far. */
    val uploaded: Long,
)
