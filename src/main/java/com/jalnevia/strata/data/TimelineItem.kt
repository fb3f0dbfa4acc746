package com.jalnevia.strata.data

/** A single shelf file with the metadata the library UI needs. */
data class TimelineItem(
    val id: String,
    /** When it was taken, epoch millis. */
    val takenAtMs: Long?,
    val mime: String?,
    /** Bytes. */
    val size: Long,
    val width: Int?,
    val height: Int?,
    val durationS: Double?,
    val favorite: Boolean,
    val devices: List<TimelineDevice>,
    val hasThumb: Boolean,
    val set: String?,
    /** The file's saved path (its folder+name), or null. */
    val path: String?,
) {
    /**
     * False when mime is null. The check is a case-sensitive prefix match, so "video/mp4" counts
     * as video but "Video/MP4" does not.
     */
    val isVideo: Boolean
        get() = mime?.startsWith("video/") == true

    /** Best label for the file: its path basename, else its id. */
    val name: String
        get() = path?.substringAfterLast('/')?.takeIf { it.isNotBlank() } ?: id
}
