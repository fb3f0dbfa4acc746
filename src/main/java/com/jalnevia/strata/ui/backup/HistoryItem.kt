package com.jalnevia.strata.ui.backup

/** A history entry; several attempts may be folded into one. */
data class HistoryItem(
    val key: String,
    val status: String,
    val destinationId: String,
    val destinationLabel: String,
    val startedAt: Long,
    val firstStartedAt: Long,
    val attempts: Int,
    val files: Long,
    val addedBytes: Long,
    val error: String?,
) {
    /**
     * True only when two or more attempts were merged into this entry.
     */
    val folded: Boolean
        get() = attempts > 1
}
