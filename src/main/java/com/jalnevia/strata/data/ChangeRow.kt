package com.jalnevia.strata.data

/** One row of the drive change feed. [timestampRaw] is the server's timestamp text as sent. */
data class ChangeRow(
    val id: Long,
    val action: String,
    val path: String,
    val oldPath: String?,
    val fileId: String?,
    val isDir: Boolean?,
    val timestampRaw: String?,
)
