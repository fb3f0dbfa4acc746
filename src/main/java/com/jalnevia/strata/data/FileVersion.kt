/*
 * One version of a file where only versionId and size are non-null, and every field must be
 * passed.
 */
package com.jalnevia.strata.data

data class FileVersion(
    val versionId: String,
    val version: String?,
    val size: Long,
    val mtime: Double?,
    val createdAt: Long?,
    val by: String?,
)
