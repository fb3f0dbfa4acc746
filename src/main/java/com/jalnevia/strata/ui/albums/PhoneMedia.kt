package com.jalnevia.strata.ui.albums

/**
 * A photo/video on the phone.
 */
data class PhoneMedia(
    val uri: String,            // a content:// Uri, as a string
    val id: Long,
    val bucketId: String,
    val bucketName: String,
    val relativePath: String?,  // e.g. "DCIM/Camera/" — null-safe since RELATIVE_PATH can be null
    val name: String,
    val mime: String?,
    val size: Long,
    val width: Int?,
    val height: Int?,
    val durationMs: Long?,
    val takenAtMs: Long,
) {
    val isVideo: Boolean get() = mime?.startsWith("video/") == true
}
