/*
 * One file-list entry where only name is required; is_dir defaults to false, size to 0 and updated
 * to null.
 */
package com.jalnevia.strata.data

data class FileItem(
    val name: String,
    val is_dir: Boolean = false,
    val size: Long = 0,
    val updated: Double? = null,
)
