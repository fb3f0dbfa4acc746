/*
 * Optional thumbnail JPEG bytes plus width, height and duration, each possibly null.
 */
package com.jalnevia.strata.backup

class MediaThumbnail(
    val jpeg: ByteArray?,
    val width: Int?,
    val height: Int?,
    val durationMs: Long?
)
