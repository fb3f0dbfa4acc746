package com.jalnevia.strata.data

/** One item in the drive's Trash. */
data class TrashItem(
    val trashId: String?,
    val name: String,
    val originalPath: String?,
    val trashPath: String?,
    val isDir: Boolean,
    val size: Long,
    val files: Int,
    /** Epoch millis. */
    val deletedAt: Long?,
    /** Epoch millis. */
    val purgeAt: Long?,
    val deletedBy: String?,
) {
    /** Folder part of the original path; empty when the path has no folder. */
    val originalFolder: String?
        get() = originalPath?.substringBeforeLast('/', "")
}
