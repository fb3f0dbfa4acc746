package com.jalnevia.strata.backup

/**
 * Size-budgeted JPEG encode loop: descend the quality schedule first at the
 * starting scale; if every quality misses the budget, shrink the dimensions and
 * retry from the top. Pure given the injected encode function, so the platform
 * half is just a bitmap scale + compress callback.
 */
internal object JpegBudget {

    /**
     * Returns null for degenerate input, encoder failure, or when no size and
     * quality combination yields a non-empty result within [maxBytes].
     */
    fun encode(
        sourceWidth: Int,
        sourceHeight: Int,
        maxBytes: Int = 65536,
        qualities: List<Int> = ThumbnailSpec.QUALITIES,
        encode: (target: Dimensions, quality: Int) -> ByteArray?,
    ): EncodedThumbnail? {
        if (sourceWidth <= 0 || sourceHeight <= 0) return null
        var current: Dimensions? = ThumbnailSizing.fit(sourceWidth, sourceHeight)
        while (current != null) {
            for (quality in qualities) {
                // A failed encode ends the whole search rather than moving on to the next quality.
                val bytes = encode(current, quality) ?: return null
                // An empty result counts as a miss, the same as an oversized one.
                if (bytes.isNotEmpty() && bytes.size <= maxBytes) {
                    return EncodedThumbnail(bytes, current, quality)
                }
            }
            // Qualities restart from the first entry at each smaller size, and the search ends
            // once shrink gives null.
            current = ThumbnailSizing.shrink(current)
        }
        return null
    }
}
