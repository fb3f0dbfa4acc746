package com.jalnevia.strata.backup

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.jalnevia.strata.data.BlockRef

/**
 * Helpers for merging media keys onto an asset's `attrs` [JsonObject]: the thumbnail
 * [BlockRef] reference plus its pixel dimensions and (for video) duration.
 */
object MediaAttrs {
    const val DURATION_S = "duration_s"
    const val HEIGHT = "height"
    const val THUMB = "thumb"
    const val WIDTH = "width"

    /**
     * A copy of [attrs] carrying, when available, `thumb` = a `[sha256, size]` tuple,
     * `width`/`height` = the pixel dimensions, and `duration_s` = the length in seconds.
     *
     * - All of [thumb]/[width]/[height]/[durationMs] null → [attrs] is returned unchanged.
     * - [attrs] == null → the keys are merged onto an empty object.
     * - [thumb] == null → the `thumb` key is left as it was; otherwise it is replaced.
     * - [width]/[height]/[durationMs] null or non-positive → that key is not written; a key
     *   already present in [attrs] is kept. `durationMs` is converted to fractional seconds.
     * - [attrs] non-null → not mutated; a new object is returned.
     */
    fun with(
        attrs: JsonObject?,
        thumb: BlockRef?,
        width: Int? = null,
        height: Int? = null,
        durationMs: Long? = null,
    ): JsonObject? {
        // The same instance comes back, not a copy, when there is nothing to merge.
        if (thumb == null && width == null && height == null && durationMs == null) return attrs
        // The deep copy keeps the caller's object, including nested values, unmodified.
        val result = attrs?.deepCopy() ?: JsonObject()
        if (thumb != null) {
            // This is stored as a [sha256, size] array, the exact shape thumbOf reads back.
            result.add(THUMB, JsonArray().apply {
                add(thumb.sha256)
                add(thumb.size)
            })
        }
        // An existing width wins over a new one. Width and height are checked independently, so
        // one can be written without the other.
        if (!result.has(WIDTH) && width != null && width > 0) {
            result.addProperty(WIDTH, width)
        }
        if (!result.has(HEIGHT) && height != null && height > 0) {
            result.addProperty(HEIGHT, height)
        }
        if (!result.has(DURATION_S) && durationMs != null && durationMs > 0) {
            // For example, 1500 ms is stored as 1.5.
            result.addProperty(DURATION_S, durationSeconds(durationMs))
        }
        return result
    }

    /** The thumbnail [BlockRef] stored in [attrs], or null if absent or malformed. */
    fun thumbOf(attrs: JsonObject?): BlockRef? {
        // A non-array or wrong-length value gives null. runCatching also covers elements of the
        // wrong type.
        val arr = attrs?.get(THUMB)?.takeIf { it.isJsonArray }?.asJsonArray ?: return null
        if (arr.size() != 2) return null
        return runCatching { BlockRef(arr[0].asString, arr[1].asLong) }.getOrNull()
    }

    /**
     * Set the orientation-corrected [width]/[height] and the [durationMs] onto [attrs].
     * Absent or non-positive values are not written.
     */
    fun base(
        attrs: JsonObject,
        width: Int?,
        height: Int?,
        orientation: Int,
        durationMs: Long?,
    ) {
        if (width != null && height != null && width > 0 && height > 0) {
            // Both sides must be positive so the pair is oriented together. Unlike with, this
            // mutates attrs in place and overwrites existing keys.
            val dimensions = ThumbnailSizing.oriented(width, height, orientation)
            attrs.addProperty(WIDTH, dimensions.width)
            attrs.addProperty(HEIGHT, dimensions.height)
        }
        if (durationMs != null && durationMs > 0) {
            attrs.addProperty(DURATION_S, durationSeconds(durationMs))
        }
    }

    /** Milliseconds → fractional seconds. */
    fun durationSeconds(durationMs: Long): Double = durationMs / 1000.0
}
