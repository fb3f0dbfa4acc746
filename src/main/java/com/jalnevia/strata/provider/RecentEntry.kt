package com.jalnevia.strata.provider

/**
 * One recently-opened file: document id, the size/mtime seen at open,
 * and when it was opened (ms epoch).
 */
data class RecentEntry(
    val path: String,
    val size: Long,
    val mtime: Double,
    val openedAt: Long,
)
