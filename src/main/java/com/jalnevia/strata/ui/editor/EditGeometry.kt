package com.jalnevia.strata.ui.editor

import kotlin.ranges.coerceIn

/**
 * **Pure** edit geometry — no Android, no Bitmap. Turns the normalized [CropRect]
 * into pixel sizes, and holds all crop drag constraints.
 */
object EditGeometry {

    /** Source dimensions after [quarterTurns] 90° turns. */
    fun rotatedSize(width: Int, height: Int, quarterTurns: Int): Pair<Int, Int> =
        if (quarterTurns % 2 == 1) height to width else width to height

    /** Scale factor that keeps a straightened rect inside the source bounds. */
    fun straightenScale(width: Int, height: Int, degrees: Float): Float {
        if (degrees == 0f || width <= 0 || height <= 0) return 1f
        val a = Math.toRadians(kotlin.math.abs(degrees).toDouble())
        val cosA = kotlin.math.cos(a)
        val sinA = kotlin.math.sin(a)
        val w = width.toDouble(); val h = height.toDouble()
        // This is the rotated rect's bounding box relative to the original, taking the larger
        // axis. A 100x100 image at 45° gives about 1.414.
        return maxOf(
            (w * cosA + h * sinA) / w,
            (w * sinA + h * cosA) / h,
        ).toFloat()
    }

    /**
     * Final output size for a source of [width]x[height] under [state]:
     * rotate, then crop; at least 1 px on each side.
     */
    fun outputSize(width: Int, height: Int, state: EditState): Pair<Int, Int> {
        val (rw, rh) = rotatedSize(width, height, state.quarterTurns)
        // toInt truncates, so 1000 × 0.3333 gives 333.
        val w = (rw * state.crop.width).toInt().coerceAtLeast(1)
        val h = (rh * state.crop.height).toInt().coerceAtLeast(1)
        return w to h
    }

    /**
     * A centred default crop honoring [aspect] for a post-rotation image of
     * [width]x[height]. Aspects without a fixed ratio start at the full frame.
     */
    fun centredCrop(width: Int, height: Int, aspect: Aspect): CropRect {
        val ratio = aspect.ratio ?: return CropRect()
        if (width <= 0 || height <= 0) return CropRect()
        val imgRatio = width.toFloat() / height
        // A wider image gets a narrower window. For 1600x900 and ratio 1, w is 0.5625, spanning
        // 0.21875..0.78125.
        return if (imgRatio > ratio) {
            val w = ratio / imgRatio
            CropRect((1f - w) / 2f, 0f, (w + 1f) / 2f, 1f)
        } else {
            val h = imgRatio / ratio
            CropRect(0f, (1f - h) / 2f, 1f, (h + 1f) / 2f)
        }
    }

    /**
     * Constrain a (possibly just dragged) crop: clamp into 0..1, enforce a
     * minimum size of [minFraction], and snap to [aspect] measured against the
     * rotated image of [width]x[height]. Keeps the rect anchored at its
     * top-left: the width is kept and the height derived from it, and both
     * shrink if the height would run past the bottom.
     */
    fun constrain(
        crop: CropRect,
        width: Int,
        height: Int,
        aspect: Aspect,
        minFraction: Float = 0.05f,
    ): CropRect {
        var l = crop.left.coerceIn(0f, 1f)
        var t = crop.top.coerceIn(0f, 1f)
        var r = crop.right.coerceIn(0f, 1f)
        var b = crop.bottom.coerceIn(0f, 1f)

        // Grow the right edge first; if it is pinned at 1, pull left back instead. For example, l
        // 0.98 gives r 1 and l 0.95.
        if (r - l < minFraction) { r = (l + minFraction).coerceAtMost(1f); if (r - l < minFraction) l = r - minFraction }
        if (b - t < minFraction) { b = (t + minFraction).coerceAtMost(1f); if (b - t < minFraction) t = b - minFraction }

        // ORIGINAL falls back to the image's own ratio only when it has no fixed one.
        val ratio = aspect.ratio ?: if (aspect == Aspect.ORIGINAL && width > 0 && height > 0) {
            width.toFloat() / height
        } else null

        if (ratio != null && width > 0 && height > 0) {
            // Pixel aspect is w·width / (h·height), so h = w·k/ratio. For 1600x900 at ratio 1, w
            // 0.5 gives h ≈ 0.889.
            val k = width.toFloat() / height   // normalized-to-pixel ratio factor
            var w = r - l
            var h = w * k / ratio
            val room = 1f - t
            // The width never grows here, so r = l + w stays within 1.
            if (h > room) {
                // too tall for the space below the top edge -> fit height, shrink width
                w = ratio * room / k
                h = room
            }
            r = w + l
            b = t + h
        }

        return CropRect(l, t, r, b)
    }
}
