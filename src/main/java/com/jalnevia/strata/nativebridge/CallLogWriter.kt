package com.jalnevia.strata.nativebridge

import android.content.ContentProviderOperation
import android.content.Context
import android.provider.CallLog
import com.jalnevia.strata.restore.WriteSummary

/**
 * Restores parsed [CallEntry]s into the system call log as `Calls` rows,
 * skipping calls that are already present.
 */
class CallLogWriter(
    private val context: Context,
) {
    /**
     * Write every insertable call and report what happened.
     *
     * Skipped and unsupported entries are reported together as skipped.
     */
    fun write(callsJson: String): WriteSummary {
        // Calls whose key is already in the history end up in plan.skipped rather than
        // plan.inserts, so restoring the same backup twice adds no duplicates.
        val plan = CallLogMerge.plan(CallLogMerge.parse(callsJson), existingKeys())
        var inserted = 0

        // Inserts are applied in fixed-size batches rather than one large batch.
        plan.inserts.chunked(BATCH_SIZE).forEach { batch ->
            val operations =
                batch.map { call ->
                    ContentProviderOperation
                        .newInsert(CallLog.Calls.CONTENT_URI)
                        .apply { CallLogMerge.values(call).forEach { (column, value) -> withValue(column, value) } }
                        .build()
                }
            // Only results that carry a row uri are counted. For example, a batch of 200 with 3
            // null uris adds 197, so added can be below plan.inserts.size.
            inserted += context.contentResolver.applyBatch(CallLog.AUTHORITY, ArrayList(operations)).count { it.uri != null }
        }

        // Inserts that returned no uri count as neither added nor skipped.
        return WriteSummary(
            added = inserted,
            skipped = plan.skipped + plan.unsupported,
        )
    }

    /** Keys of every call already in the history, in one query. */
    fun existingKeys(): Set<String> {
        val keys = HashSet<String>()
        val projection = arrayOf(CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.DURATION, CallLog.Calls.TYPE)
        context.contentResolver.query(CallLog.Calls.CONTENT_URI, projection, null, null, null)?.use { cursor ->
            while (cursor.moveToNext()) {
                // A null number becomes an empty string. The name is not part of a key, so it is
                // not read.
                keys += CallLogMerge.key(
                    CallEntry(
                        number = cursor.getString(0).orEmpty(),
                        dateMs = cursor.getLong(1),
                        durationS = cursor.getLong(2),
                        type = cursor.getInt(3),
                        name = null,
                    ),
                )
            }
        }
        return keys
    }

    private companion object {
        /**
         * For example, 450 planned inserts are applied as batches of 200, 200 and 50.
         */
        const val BATCH_SIZE = 200
    }
}
