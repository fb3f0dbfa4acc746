package com.jalnevia.strata.data

import com.jalnevia.strata.backup.formats.BackupFormats

/**
 * Maps the server-sent [ClientConfig] to the values the app's UI and engine read.
 * Everything below is pure (config in → value out), and server values are clamped
 * to the client-side bounds defined here.
 */
object ClientPolicy {

    /** The upload-destination kinds the client knows. */
    val DESTINATIONS = listOf(
        "strata", "folder", "external", "webdav", "cloud_folder"
    )

    const val DEST_STRATA = "strata"
    const val DEST_FOLDER = "folder"
    const val DEST_EXTERNAL = "external"
    const val DEST_WEBDAV = "webdav"
    const val DEST_CLOUD_FOLDER = "cloud_folder"

    fun surfaces(config: ClientConfig) = ClientSurfaces(
        backup = config.features.backup,
        freeUpSpace = config.features.backup && config.features.freeUpSpace,
        whatsapp = config.features.backup && config.features.whatsapp,
    )

    /** The lowest interval a "Continuous" job may be set to. */
    const val MIN_CONTINUOUS_INTERVAL_S = 300

    const val DEFAULT_CONTINUOUS_MIN_INTERVAL_S = 300

    /**
     * Only a floor is applied: 120 becomes 300, while any larger server value passes through
     * unchanged.
     */
    fun continuousIntervalS(config: ClientConfig): Int =
        config.limits.continuousMinIntervalS.coerceAtLeast(MIN_CONTINUOUS_INTERVAL_S)

    /** Default live-backup debounce and maximum delay, in seconds. */
    const val DEFAULT_LIVE_DEBOUNCE_S = 60
    const val DEFAULT_LIVE_MAX_DELAY_S = 300

    /** Upper bound on the configured push wait, so a bad config cannot stall the app. */
    const val MAX_PUSH_WAIT_S = 25

    /**
     * Negative values become 0, and 60 becomes 25.
     */
    fun pushWaitS(config: ClientConfig) = config.limits.pushWaitS.coerceIn(0, MAX_PUSH_WAIT_S)

    /** Upper bound on the configured timeline page size. */
    const val MAX_TIMELINE_PAGE = 200

    fun timelinePage(config: ClientConfig) =
        config.limits.timelinePage.coerceIn(1, MAX_TIMELINE_PAGE)

    fun defaultMediaFolders(config: ClientConfig) = config.defaults.mediaFolders

    /** Client-side ceilings so a bad config cannot overload the device. */
    const val COMPILED_PARALLEL_UNMETERED = 6
    const val COMPILED_PARALLEL_METERED = 4

    /**
     * Zero or negative config values become 1, and a parallelMetered of 10 yields 4 on a metered
     * network.
     */
    fun parallelism(config: ClientConfig, metered: Boolean): Int {
        val allowed = if (metered) {
            config.limits.parallelMetered.coerceIn(1, COMPILED_PARALLEL_METERED)
        } else {
            config.limits.parallelUnmetered.coerceIn(1, COMPILED_PARALLEL_UNMETERED)
        }
        return allowed
    }

    /** Smallest batch size; batches are capped at 8 MiB. */
    const val MIN_BATCH_BYTES = 65_536L

    /**
     * The value is clamped as a Long before narrowing. The 8 MiB ceiling fits in an Int, so toInt
     * never overflows: 0 gives 65,536 and 20 MiB gives 8,388,608.
     */
    fun batchBytes(config: ClientConfig): Int =
        config.limits.maxBatchBytes
            .coerceIn(MIN_BATCH_BYTES, 8L * 1024 * 1024)
            .toInt()

    const val MIN_BLOCK_CACHE_BYTES = 16L * 1024 * 1024

    /** 256 MiB block-cache ceiling. */
    const val COMPILED_BLOCK_CACHE_BYTES = 256L * 1024 * 1024

    /**
     * The cache stays between 16 MiB and 256 MiB whatever the server sends.
     */
    fun blockCacheBytes(config: ClientConfig): Long =
        config.limits.blockCacheBytes.coerceIn(MIN_BLOCK_CACHE_BYTES, COMPILED_BLOCK_CACHE_BYTES)

    /** The formats of [BackupFormats.ALL] that the config allows, in catalogue order;
     *  falls back to "strata" when none are allowed. */
    fun formats(config: ClientConfig): List<String> =
        BackupFormats.ALL.filter { it in config.features.formats }.ifEmpty { listOf("strata") }

    /** Whether the config lists [kind] as an allowed destination. */
    fun destinationAllowed(config: ClientConfig, kind: String): Boolean =
        kind in config.features.destinations

    /** The notices not yet seen that are active at [nowMs]. */
    fun noticesToShow(
        config: ClientConfig, seen: Set<String>, nowMs: Long,
    ): List<ClientNotice> =
        config.notices.filter { it.id !in seen && it.activeAt(nowMs) }

    /** `true` when [installedVersion] is below the configured minimum supported version;
     *  a missing or blank minimum never forces an update. */
    fun updateRequired(config: ClientConfig, installedVersion: String): Boolean {
        // Blank is treated like null, so an empty floor never reaches the version comparison.
        val floor = config.update.minSupported?.takeIf { it.isNotBlank() } ?: return false
        return UpdateContract.compareVersions(installedVersion, floor) < 0
    }

    /** The leading numeric version (up to four dot-separated parts) of [versionName],
     *  ignoring a "v" prefix; "0" when none is found. */
    fun versionParameter(versionName: String): String {
        val match = Regex("^\\d{1,4}(\\.\\d{1,4}){0,3}").find(versionName.trim().removePrefix("v"))
        return match?.value ?: "0"
    }
}
