package com.jalnevia.strata.data

/**
 * ClientDefaults — built-in fallback config values applied when a key is absent.
 *
 * Pure data, no Android deps.
 */
data class ClientDefaults(
    val backupHour: Int = 3,
    val wifiOnly: Boolean = true,
    val chargingOnly: Boolean = true,
    val retention: Int = 30,
    val changesPollSeconds: Int = 15,
    val sets: Map<String, List<String>> = DEFAULT_SETS,
    // Continuous-backup defaults ───────────────────────────────────────────
    val autoPhotos: Boolean = true,
    val continuousBackup: Boolean = true,
    val mediaFolders: List<String> = DEFAULT_MEDIA_FOLDERS,
    val overdueDays: List<Int> = DEFAULT_OVERDUE_DAYS,
    val quotaWarning: List<Double> = DEFAULT_QUOTA_WARNING,
    val pauseOnMetered: Boolean = true,
    val pauseOnBatterySaver: Boolean = true,
) {
    /** android item-type list, defaulting to DEFAULT_SETS when absent from the map. */
    val androidSets: List<String>
        get() = sets["android"] ?: DEFAULT_SETS.getValue("android")

    /**
     * These are the keys of a sets map. androidSets uses the built-in list only when the "android"
     * key is absent, so an explicitly empty list stays empty.
     */
    companion object {
        // Platform map keys.
        const val PLATFORM_ANDROID = "android"
        // Only android has a fallback getter; windows lists are read from sets as given.
        const val PLATFORM_WINDOWS = "windows"

        /** Built-in set per platform when the config omits "sets". */
        val DEFAULT_SETS: Map<String, List<String>> = mapOf(
            PLATFORM_ANDROID to listOf("photos", "contacts", "calendar", "apps", "device"),
            PLATFORM_WINDOWS to listOf("desktop", "documents", "pictures", "videos", "music"),
        )

        /** Default media folder prefixes. */
        val DEFAULT_MEDIA_FOLDERS: List<String> = listOf("DCIM/", "Pictures/Screenshots/")

        /** Default overdue thresholds, in days. */
        val DEFAULT_OVERDUE_DAYS: List<Int> = listOf(3, 7, 14)

        /** Default storage fraction thresholds for quota warnings. */
        val DEFAULT_QUOTA_WARNING: List<Double> = listOf(0.80, 0.95)
    }
}
