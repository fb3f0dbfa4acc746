package com.jalnevia.strata.backup

/**
 * A media item as the eviction planner sees it: just the attributes the policy ranks and excludes
 * on. [relativePath] is the item's folder ("DCIM/Camera/"); [takenMs] is the capture time in
 * milliseconds, [modifiedS] the modification time in seconds.
 */
data class SpaceItem(
    val size: Long,
    val takenMs: Long?,
    val modifiedS: Long,
    val relativePath: String,
    val isFavorite: Boolean,
) {
    /**
     * Best-known moment the item was created: [takenMs] where present and positive, otherwise
     * [modifiedS] in milliseconds. The same key orders the eviction.
     */
    val ageKeyMs: Long
        get() = takenMs?.takeIf { it > 0 } ?: (modifiedS * 1000)
}
