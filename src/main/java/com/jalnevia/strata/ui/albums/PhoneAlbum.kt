package com.jalnevia.strata.ui.albums

/** A device folder shown in the Albums list; [newestMs] is its cover's capture time. */
data class PhoneAlbum(
    val bucketId: String,
    val name: String,
    val relativePath: String?,
    val count: Int,
    val videos: Int,
    val cover: PhoneMedia,
) {
    /**
     * Read from the cover, so it is only as new as the item chosen as cover.
     */
    val newestMs: Long get() = cover.takenAtMs
}
