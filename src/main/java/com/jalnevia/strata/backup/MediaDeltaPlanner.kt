/*
 * Decides which media rows are new since a per-volume cursor, and moves that cursor forward. From
 * API 30, when a cursor holds a nonnegative generation, comparisons use the generation column.
 * Otherwise they fall back to date_modified. The select, selection and hasNewer methods all make
 * this same choice.
 */
package com.jalnevia.strata.backup

object MediaDeltaPlanner {

    // From this API level the generation column is used; below it only date_modified.
    const val GENERATION_API: Int = 30
    const val COLUMN_GENERATION: String = "generation_modified"
    const val COLUMN_DATE_MODIFIED: String = "date_modified"

    fun usesGeneration(sdkInt: Int): Boolean = sdkInt >= GENERATION_API

    fun select(
        sdkInt: Int,
        cursors: Map<String, VolumeCursor>,
        rows: List<MediaFacts>
    ): List<MediaFacts> = rows.filter { row ->
        val cursor = cursors[row.volume] ?: return@filter true
        // A volume with no cursor keeps every row. Generation comparison is strict: for example,
        // cursor 40 keeps row 41 but not row 40.
        if (usesGeneration(sdkInt) && cursor.generation >= 0L && row.generation != null) {
            return@filter row.generation > cursor.generation
        }
        // Dates compare inclusively, so a row at the cursor's exact time is picked again. A
        // negative cursor date keeps every row.
        cursor.dateModified < 0L || row.dateModified >= cursor.dateModified
    }

    fun selection(sdkInt: Int, cursor: VolumeCursor?): MediaSelection? = when {
        cursor == null -> null
        usesGeneration(sdkInt) && cursor.generation >= 0L ->
            MediaSelection(COLUMN_GENERATION, cursor.generation, inclusive = false)
        cursor.dateModified >= 0L ->
            MediaSelection(COLUMN_DATE_MODIFIED, cursor.dateModified, inclusive = true)
        else -> null
    }

    fun advance(
        cursors: Map<String, VolumeCursor>,
        rows: List<MediaFacts>
    ): Map<String, VolumeCursor> {
        val result = cursors.toMutableMap()
        rows.forEach { row ->
            val current = result[row.volume] ?: VolumeCursor()
            // A missing row generation counts as -1, so cursors never shrink, and a volume seen
            // without generations stays at -1.
            result[row.volume] = VolumeCursor(
                generation = maxOf(current.generation, row.generation ?: -1L),
                dateModified = maxOf(current.dateModified, row.dateModified)
            )
        }
        return result
    }

    fun hasNewer(
        before: Map<String, VolumeCursor>,
        latest: Map<String, VolumeCursor>,
        sdkInt: Int
    ): Boolean = latest.any { (volume, after) ->
        val prior = before[volume] ?: return@any true
        if (usesGeneration(sdkInt) && after.generation >= 0L) {
            after.generation > prior.generation
        } else {
            after.dateModified > prior.dateModified
        }
    }
}
