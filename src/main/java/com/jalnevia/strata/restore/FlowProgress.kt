package com.jalnevia.strata.restore

/**
 * One progress report of a [RestoreFlow]: the whole restore's files and bytes, the entry being
 * written ([current] path of [set]; both null in the final report) and each set's own progress.
 */
data class FlowProgress(
    val filesDone: Int,
    val filesTotal: Int,
    val bytesDone: Long,
    val bytesTotal: Long,
    val current: String?,
    val set: String?,
    val sets: List<SetProgress>,
)
