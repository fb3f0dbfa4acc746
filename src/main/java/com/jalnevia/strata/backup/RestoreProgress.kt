package com.jalnevia.strata.backup

/**
 * Live progress of a restore. [set] is the set being restored, and
 * [setFilesDone]/[setFilesTotal] are that set's own progress.
 */
data class RestoreProgress(
    val filesDone: Int,
    val filesTotal: Int,
    val bytesDone: Long,
    val bytesTotal: Long,
    val current: String?,
    val set: String? = null,
    val setFilesDone: Int = 0,
    val setFilesTotal: Int = 0,
)
