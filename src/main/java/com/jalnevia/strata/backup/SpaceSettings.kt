package com.jalnevia.strata.backup

import com.google.gson.JsonArray
import com.google.gson.JsonObject

/** The user's free-space settings, persisted as JSON on the device. */
data class SpaceSettings(
    /** false = no target percent is kept; [targetPercent] is then ignored. */
    val keepFree: Boolean = false,
    /** Free space to aim at, as a percent of the total. Only meaningful when [keepFree]. */
    val targetPercent: Int = DEFAULT_TARGET_PERCENT,
    /** Never-free recency window: items newer than this stay. */
    val keepRecentDays: Int = DEFAULT_KEEP_RECENT_DAYS,
    /** Folders (canonical keys, see [SpacePolicy.folderKey]) that are never freed. */
    val keptFolders: Set<String> = emptySet(),
) {
    /**
     * These keys must match the ones read back in [fromJson].
     */
    fun toJson(): JsonObject = JsonObject().apply {
        addProperty("keep_free", keepFree)
        addProperty("target_percent", targetPercent)
        addProperty("keep_recent_days", keepRecentDays)
        // Sorting makes the same set always serialise to the same text.
        add("kept_folders", JsonArray().apply { keptFolders.sorted().forEach { add(it) } })
    }

    companion object {
        /** Allowed values for [targetPercent]. */
        val TARGET_CHOICES = listOf(10, 15, 25)
        /**
         * This must be one of [TARGET_CHOICES], because [fromJson] falls back to it for any value
         * outside them.
         */
        const val DEFAULT_TARGET_PERCENT = 15

        /**
         * [fromJson] clamps stored values to 0..3650 days.
         */
        const val DEFAULT_KEEP_RECENT_DAYS = 30

        /** Tolerant of a damaged or older file: unknown/garbled fields fall back to the defaults. */
        fun fromJson(o: JsonObject): SpaceSettings = SpaceSettings(
            keepFree = o.get("keep_free")?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false,
            targetPercent = o.get("target_percent")?.takeIf { it.isJsonPrimitive }
                ?.let { try { it.asInt } catch (e: NumberFormatException) { null } }
                ?.takeIf { it in TARGET_CHOICES } ?: DEFAULT_TARGET_PERCENT,
            keepRecentDays = o.get("keep_recent_days")?.takeIf { it.isJsonPrimitive }
                ?.let { try { it.asInt } catch (e: NumberFormatException) { null } }
                ?.coerceIn(0, 10 * 365) ?: DEFAULT_KEEP_RECENT_DAYS,
            keptFolders = o.get("kept_folders")?.takeIf { it.isJsonArray }?.asJsonArray
                ?.mapNotNull { it.takeIf { e -> e.isJsonPrimitive }?.asString?.let(SpacePolicy::folderKey) }
                ?.toSet() ?: emptySet(),
        )
    }
}
