package com.jalnevia.strata.backup

/**
 * One notice the host should show: a stable cause string, its kind, and a fix id.
 */
data class HealthNotice(
    /** Stable id, e.g. `overdue:<destinationId>`, `quota`, `battery`. */
    val cause: String,
    val kind: Kind,
    /** The fix id, e.g. `open_backup`, `storage`, `sign_in`, `allow_photos`, `battery`. */
    val fix: String,
    /** Null for the device-level quota/battery notices. */
    val destinationId: String? = null,
    /** Display label of the destination. */
    val label: String? = null,
    /** The overdue tier's day count (OVERDUE). */
    val days: Int? = null,
    /** used/limit as 0..1 (QUOTA_*). */
    val fraction: Double? = null,
) {
    /**
     * The three QUOTA kinds share the cause `quota`, so an evaluation posts at most one of them,
     * picked by the highest threshold reached.
     */
    enum class Kind {
        OVERDUE,
        QUOTA_WARNING,
        QUOTA_CRITICAL,
        QUOTA_FULL,
        STORAGE_FULL,
        SIGN_IN,
        FOLDER_LOST,
        DRIVE_MISSING,
        BATTERY,
        PARTIAL_PHOTOS,
    }
}
