package com.jalnevia.strata.ui.backup

/**
 * The slice of a WorkManager worker's [WorkInfo] this screen reads: its run state, its tags,
 * the next scheduled run and its progress data, as plain values.
 */
data class WorkSnapshot(
    val state: String,
    val tags: Set<String>,
    val nextRunAtMs: Long?,
    val progress: Map<String, Any?>,
) {
    companion object {
        /**
         * Same spellings as the WorkInfo.State names; [state] holds such a name as plain text.
         */
        const val ENQUEUED = "ENQUEUED"
        const val RUNNING = "RUNNING"
    }
}
