/*
 * Orders snapshot summaries newest first by finishedAt, using startedAt when finishedAt is null;
 * swapped compareValues operands give descending order.
 */
package com.jalnevia.strata.backup.formats

import com.jalnevia.strata.backup.SnapshotSummary
import java.util.Comparator
import kotlin.comparisons.compareValues

internal class SummariesNewestFirst : Comparator<SnapshotSummary> {
    override fun compare(a: SnapshotSummary, b: SnapshotSummary): Int =
        compareValues(b.finishedAt ?: b.startedAt, a.finishedAt ?: a.startedAt)
}
