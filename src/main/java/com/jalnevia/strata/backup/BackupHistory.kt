/*
 * Records backup runs in a JSON-lines file, keyed by start time and destination id. add writes,
 * trims to MAX_RECORDS and closes the store; reads decode everything and sort it newest-first.
 */
package com.jalnevia.strata.backup

import android.content.Context
import java.io.File

/** Small local record of recent backup runs, newest-first when read. */
class BackupHistory(file: File) {
    private val store = JsonLinesStore(file)

    constructor(context: Context) : this(File(context.applicationContext.filesDir, "backup/history.jsonl"))

    fun add(record: RunRecord) {
        // Keep only the newest MAX_RECORDS entries.
        store.put("${record.startedAt}-${record.destinationId}", record.toJson())
        // Trimming removes the first keys in the order keys() returns them: with 201 keys, one is
        // removed, then the file is compacted.
        val all = store.keys()
        if (all.size > MAX_RECORDS) {
            for (key in all.take(all.size - MAX_RECORDS)) store.remove(key)
            store.compact()
        }
        store.close()
    }

    /**
     * Decodes every stored value and sorts by startedAt, so each lookup below takes the first
     * match in a newest-first list.
     */
    fun all(): List<RunRecord> = store.values().map { RunRecord.fromJson(it.second) }.sortedByDescending { it.startedAt }

    fun lastFor(destinationId: String): RunRecord? = all().firstOrNull { it.destinationId == destinationId }

    fun lastSuccessFor(destinationId: String): RunRecord? =
        all().firstOrNull { it.destinationId == destinationId && it.isSuccess }

    fun last(): RunRecord? = all().firstOrNull()

    fun close() = store.close()

    companion object {
        const val MAX_RECORDS = 200
    }
}
