package com.jalnevia.strata.backup

/**
 * Live run state for the destination currently being backed up: overall progress percent and
 * when it was last updated.
 */
data class RunningState(
    val destinationId: String,
    val percent: Int,
    val updatedAt: Long,
)
