package com.jalnevia.strata.restore

/** Progress for one restored set. */
data class SetProgress(
    val set: String,
    val filesDone: Int,
    val filesTotal: Int,
    val bytesDone: Long,
    val bytesTotal: Long,
)
