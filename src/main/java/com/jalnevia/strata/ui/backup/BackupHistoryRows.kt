/*
 * Turns backup run records into history items, merging each stretch of consecutive unfinished
 * attempts for the same destination into one item, then decides how many items show while the
 * history is collapsed.
 */
package com.jalnevia.strata.ui.backup

import com.jalnevia.strata.R
import com.jalnevia.strata.backup.RunRecord

/** Collapse repeated retry attempts into one item while preserving event fields. */
object BackupHistoryRows {
    const val RECORDS = 200
    const val VISIBLE = 5

    fun fold(records: List<RunRecord>): List<HistoryItem> {
        val result = mutableListOf<HistoryItem>()
        var current = mutableListOf<RunRecord>()
        // Emits the pending group as one item and starts a new group. The group's first record
        // supplies status, key, file count and error, and its last supplies firstStartedAt, so the
        // input is read as newest first. Negative uploaded byte counts are added as zero.
        fun flush() {
            if (current.isEmpty()) return
            val newest = current.first()
            result += HistoryItem(
                key = "${newest.destinationId}:${newest.startedAt}",
                status = newest.effectiveState,
                destinationId = newest.destinationId,
                destinationLabel = newest.destinationLabel,
                startedAt = newest.startedAt,
                firstStartedAt = current.last().startedAt,
                attempts = current.size,
                files = newest.files, // latest attempt's file count (not sum across retries)
                addedBytes = current.sumOf { it.uploadedBytes.coerceAtLeast(0L) },
                error = newest.firstError,
            )
            current = mutableListOf()
        }
        records.forEach { record ->
            val last = current.lastOrNull()
            // For example, failed A, failed A, complete A gives two items, the first with attempts
            // 2, because a complete record never joins or extends a group.
            val sameRetry = last != null &&
                unfinished(record) && unfinished(last) &&
                record.destinationId == last.destinationId
            if (!sameRetry) flush()
            current += record
        }
        flush()
        return result
    }

    fun visible(items: List<HistoryItem>, expanded: Boolean) =
        if (expanded) items else items.take(VISIBLE)

    /**
     * With 8 items collapsed this returns 3; with 3 items it returns 0 rather than a negative
     * count.
     */
    fun hidden(items: List<HistoryItem>, expanded: Boolean) =
        if (expanded) 0 else (items.size - VISIBLE).coerceAtLeast(0)

    fun detail(item: HistoryItem) = UiText(
        R.string.hs_history_detail,
        listOf(item.files, Bytes(item.addedBytes)),
    )

    fun unfinished(record: RunRecord) = record.status != "complete"
}
