package com.jalnevia.strata.restore

/**
 * @param relativePath destination folder, MediaStore `relative_path` shape with exactly one
 *   trailing slash (e.g. "DCIM/Camera/").
 * @param dateTakenMs capture time in milliseconds, or null when unknown.
 */
data class MediaTarget(
    val collection: MediaCollection,
    val relativePath: String,
    val displayName: String,
    val dateTakenMs: Long?,
)
