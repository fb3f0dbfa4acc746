package com.jalnevia.strata.backup

/**
 * The facts used to grade one destination's health.
 *
 * @param isStrata        the destination is the managed Strata store.
 * @param automatic       a policy drives this destination's backups.
 * @param backsUpPhotos   the destination backs up photos.
 * @param createdAt       when the destination was added.
 * @param lastSuccessAt   when a success was last recorded, or null.
 * @param last            the most recent run, or null if nothing ran yet.
 * @param folderGrantLost a folder destination's granted access was revoked.
 * @param driveMissing    the backup drive is gone.
 */
data class DestinationHealthFacts(
    val id: String,
    val label: String,
    val isStrata: Boolean,
    val automatic: Boolean,
    val backsUpPhotos: Boolean,
    val createdAt: Long,
    val lastSuccessAt: Long?,
    val last: RunRecord?,
    val folderGrantLost: Boolean = false,
    val driveMissing: Boolean = false,
)
