package com.jalnevia.strata.backup

import kotlin.math.max
import kotlin.math.roundToInt

/**
 * The platform-free half of thumbnail generation: the size decisions, kept
 * apart from the bitmap plumbing.
 *
 * Everything here follows [ThumbnailSpec].
 */
object ThumbnailSizing {

    /**
     * The size a [width] x [height] original is drawn at.
     *
     * The long side is brought down to [maxEdge] and the short side shrinks with
     * it by the same factor. Small originals are drawn as they are.
     */
    fun fit(width: Int, height: Int, maxEdge: Int = ThumbnailSpec.MAX_EDGE): Dimensions {
        require(width > 0 && height > 0) { "an image has a size" }
        val longSide = max(width, height)
        if (longSide <= maxEdge) return Dimensions(width, height)

        val scale = maxEdge.toDouble() / longSide
        val drawn =
            if (width >= height) {
                Dimensions(maxEdge, (height * scale).roundToInt())
            } else {
                Dimensions((width * scale).roundToInt(), maxEdge)
            }
        // Rounding can push the short side to zero on an extreme panorama; keep
        // both sides within 1..maxEdge.
        return Dimensions(drawn.width.coerceIn(1, maxEdge), drawn.height.coerceIn(1, maxEdge))
    }

    /**
     * The largest power-of-two decoder sample size that still leaves the long
     * side at or above [target]; 1 for an image without a size.
     */
    fun sampleSize(width: Int, height: Int, target: Int = ThumbnailSpec.MAX_EDGE): Int {
        if (width <= 0 || height <= 0) return 1
        var size = 1
        val longSide = max(width, height)
        while (longSide / (size * 2) >= target) size *= 2
        return size
    }

    /**
     * The displayed size of a [width] x [height] image after turning it by
     * [orientationDegrees]: a quarter or three-quarter turn swaps the sides.
     */
    fun oriented(width: Int, height: Int, orientationDegrees: Int): Dimensions {
        val turns = ((orientationDegrees % 360) + 360) % 360
        return if (turns == 90 || turns == 270) Dimensions(height, width) else Dimensions(width, height)
    }

    /**
     * The next size down, or null when [current] is already as small as the
     * fallback goes. Steps by [ThumbnailSpec.SHRINK] and refuses to land below
     * [ThumbnailSpec.MIN_EDGE].
     */
    fun shrink(current: Dimensions): Dimensions? {
        val next = (current.longSide * ThumbnailSpec.SHRINK).toInt()
        if (next < ThumbnailSpec.MIN_EDGE) return null
        return fit(current.width, current.height, next)
    }
}
