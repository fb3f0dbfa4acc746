package com.jalnevia.strata.backup

/** WorkManager unique-work names shared across the engine. */
internal object BackupWorkNames {
    const val PERIODIC_PREFIX = "strata-backup-periodic-"
    const val MANUAL = "strata-backup-now"
    /**
     * Every name and tag starts with "strata-backup", and MANUAL is a prefix of MANUAL_PREFIX, so
     * prefix checks must use the full prefix and tags must be matched exactly.
     */
    const val MANUAL_PREFIX = "strata-backup-now-"
    const val HEALTH = "strata-backup-health"
    const val MEDIA_TRIGGER = "strata-backup-media-trigger"
    const val MEDIA_RUN_PREFIX = "strata-backup-media-"
    const val TAG = "strata-backup"

    /** Destination-scoped worker tag. */
    const val TAG_DESTINATION_PREFIX = "strata-backup-dest:"
    /**
     * For example, id "abc" gives "strata-backup-dest:abc".
     */
    fun destinationTag(id: String) = TAG_DESTINATION_PREFIX + id

    const val SCHEDULED_PREFIX = "strata-backup-scheduled-"
    const val TAG_SCHEDULED = "strata-backup-scheduled"

    const val TAG_MANUAL = "strata-backup-manual"

    /** Unique-work name of one destination's scheduled backup. */
    fun scheduledName(id: String) = SCHEDULED_PREFIX + id

    /** Unique-work name of one destination's media run. */
    fun mediaName(id: String) = MEDIA_RUN_PREFIX + id

    /** Unique-work name of a one-off backup for one destination. */
    fun manualName(id: String) = MANUAL_PREFIX + id

    /** Tags identifying the workers the engine enqueued. */
    fun scheduledTags(id: String) =
        listOf(TAG, destinationTag(id), TAG_SCHEDULED)
    /**
     * Media work carries no kind tag, so cancelling by TAG_SCHEDULED or TAG_MANUAL leaves media
     * runs in place.
     */
    fun mediaTags(id: String) = listOf(TAG, destinationTag(id))
    fun manualTags(id: String) =
        listOf(TAG, destinationTag(id), TAG_MANUAL)
}
