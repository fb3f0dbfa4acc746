/*
 * Groups a path's versions with its current size and mtime, both nullable; the versions list is
 * non-null.
 */
package com.jalnevia.strata.data

data class FileVersions(
    val path: String,
    val currentSize: Long?,
    val currentMtime: Double?,
    val versions: List<FileVersion>,
)
