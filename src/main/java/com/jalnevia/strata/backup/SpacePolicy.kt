package com.jalnevia.strata.backup

import java.time.Instant
import kotlin.math.min

/**
 * What "free up space" drains the phone to, and what may be taken. Pure policy — no Android types.
 *
 * - **Target**: in custom mode ([SpaceSettings.keepFree] on) frees just enough to climb to a
 *   configured percent of total, plus a hysteresis margin; otherwise [bytesToFree] asks for nothing.
 *
 * - **Untouchable**: a file is never evicted while it's newer than the [SpaceSettings.keepRecentDays]
 *   window, inside a kept folder, or marked favorite.
 *
 * - **Backup scope**: only a recent enough backup counts ([backupIsCurrent]), and bring-back fits
 *   what's free ([fitting]).
 *
 * - **Age** is [SpaceItem.ageKeyMs]; picks are sorted oldest-first.
 */
object SpacePolicy {

    /** Slack added on top of the target percent when computing how much to free. */
    const val HYSTERESIS_PERCENT = 2

    /** Past this age a finished backup no longer counts as current. */
    const val MAX_SNAPSHOT_AGE_MS = 7L * 24 * 3600_000L

    /** Ceiling on the bring-back floor when no target percent is kept ([bringBackFloor]). */
    const val BRING_BACK_FLOOR_BYTES = 2L shl 30

    private const val DAY_MS = 86_400_000L

    /** Canonical keys for kept folders: trimmed, no leading slash, one trailing slash. */
    fun folderKey(path: String): String {
        // Trimming spaces, then slashes, maps " /DCIM/Camera " to "DCIM/Camera/"; a blank or
        // slash-only path gives "", which [mayLeave] never treats as a kept folder.
        val clean = path.trim().trim('/')
        return if (clean.isEmpty()) "" else "$clean/"
    }

    /**
     * How many bytes to free given [totalBytes] and current [freeBytes]. Zero unless
     * [SpaceSettings.keepFree] is on and the total is known; zero while free space is at or above
     * the target percent; otherwise the shortfall to the target plus [HYSTERESIS_PERCENT].
     */
    fun bytesToFree(totalBytes: Long, freeBytes: Long, settings: SpaceSettings): Long {
        if (totalBytes <= 0 || !settings.keepFree) return 0
        // Dividing by 100 before multiplying keeps the product inside Long range and loses under
        // 100 bytes. Example: total 1000, 15% gives target 150.
        val target = totalBytes / 100 * settings.targetPercent
        if (freeBytes >= target) return 0
        // Continuing the example with 100 free: 150 + 20 − 100 = 70 bytes to free, leaving free at
        // 170, two points above target.
        return target + totalBytes / 100 * HYSTERESIS_PERCENT - freeBytes
    }

    /**
     * Free floor for bring-back: the target percent when [SpaceSettings.keepFree] is on, otherwise
     * 10% of total capped at [BRING_BACK_FLOOR_BYTES].
     */
    fun bringBackFloor(totalBytes: Long, settings: SpaceSettings): Long =
        if (settings.keepFree) totalBytes / 100 * settings.targetPercent
        else min(BRING_BACK_FLOOR_BYTES, totalBytes / 10)

    /** Free floor for restores: the target percent when [SpaceSettings.keepFree] is on, otherwise 15%. */
    fun restoreFloor(totalBytes: Long, settings: SpaceSettings): Long =
        totalBytes / 100 * if (settings.keepFree) settings.targetPercent else 15

    /**
     * Whether [item] may be evicted: not favorite, older than the recency window, and outside
     * every kept folder.
     */
    fun mayLeave(item: SpaceItem, settings: SpaceSettings, nowMs: Long): Boolean {
        if (item.isFavorite) return false
        // An item whose age key is after the cutoff stays. With keepRecentDays 0 the cutoff is
        // now, so only future-dated items are held back.
        if (item.ageKeyMs > nowMs - settings.keepRecentDays * DAY_MS) return false
        val folder = folderKey(item.relativePath)
        // Empty keys are skipped because "" would prefix every folder. The trailing slash on both
        // keys stops "DCIM/" from matching "DCIMX/".
        return settings.keptFolders.none { it.isNotEmpty() && folder.startsWith(it) }
    }

    /** True when [finishedAt] parses and is no older than [MAX_SNAPSHOT_AGE_MS]. */
    fun backupIsCurrent(finishedAt: String?, nowMs: Long): Boolean {
        // A null or unparseable timestamp counts as not current. A timestamp later than nowMs
        // gives a negative age and passes.
        val t = finishedAt?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() }
        return t != null && nowMs - t <= MAX_SNAPSHOT_AGE_MS
    }

    /**
     * Evictees, oldest-first. [need] = null evicts everything given; 0 or negative evicts nothing;
     * otherwise stop once the picks cover the need.
     */
    fun <T> pick(items: List<T>, need: Long?, item: (T) -> SpaceItem): List<T> {
        // The sort is stable, so items with equal age keep their input order.
        val ordered = items.sortedBy { item(it).ageKeyMs }
        if (need == null) return ordered
        if (need <= 0) return emptyList()
        val out = mutableListOf<T>()
        var covered = 0L
        for (candidate in ordered) {
            // The check comes before the add, so the last pick may overshoot [need] by up to its
            // own size.
            if (covered >= need) break
            out += candidate
            covered += item(candidate).size
        }
        return out
    }

    /**
     * Greedy fit of [wanted] within [freeBytes] − [floorBytes], in given order: an oversized file
     * is skipped, not allowed to starve the smaller ones behind it. Returns (fitting, deferred).
     */
    fun <T> fitting(
        wanted: List<T>, freeBytes: Long, floorBytes: Long, sizeOf: (T) -> Long,
    ): Pair<List<T>, List<T>> {
        // When free space is already below the floor, the budget is negative and nothing of
        // positive size fits.
        var budget = freeBytes - floorBytes
        val fits = mutableListOf<T>()
        val deferred = mutableListOf<T>()
        for (candidate in wanted) {
            val size = sizeOf(candidate)
            if (size <= budget) { fits += candidate; budget -= size } else deferred += candidate
        }
        return fits to deferred
    }
}
