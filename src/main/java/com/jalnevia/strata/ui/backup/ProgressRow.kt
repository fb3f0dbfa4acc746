package com.jalnevia.strata.ui.backup

/** One destination's progress row. */
data class ProgressRow(
    val destinationId: String?,
    val phase: String,
    val filesDone: Int,
    val filesTotal: Int,
    val bytesDone: Long,
    val bytesTotal: Long,
    val uploaded: Long,
    val percent: Int?,
)
