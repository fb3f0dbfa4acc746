package com.jalnevia.strata.ui.editor

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.hypot

/**
 * Renders a list of erase strokes into a fine-resolution **erase mask**
 * — a flat row-major boolean grid the size of the cutout bitmap, true
 * where the eraser paints.
 */
object EraseMask {

    /** Soften margin as a fraction of the image's longer edge (see [growPixels]). */
    const val GROW = 0.006f

    /**
     * Paint [strokes] into a fresh [width]×[height] mask. Off-image parts
     * of a stroke clip away cleanly. Each stamp's radius comes from its own
     * stroke. A rect ([EraseStroke.area]) stamp fills its cells directly,
     * ignoring the circular path fields.
     */
    fun mask(strokes: List<EraseStroke>, width: Int, height: Int): BooleanArray {
        val out = BooleanArray(width * height)
        for (s in strokes) {
            val area = s.area
            if (area != null) { // a committed rect — its own fill, not a circle stamp
                paint(out, width, height, area)
                continue
            }
            // The radius is a fraction of the width and is used in both axes, so a stamp stays
            // round. The 1-pixel floor keeps a tiny radius visible: 0.02 at width 1000 gives 20
            // px.
            val rPx = maxOf(1f, s.radius * width)
            val pts = s.points.map { (xFrac, yFrac) -> (xFrac * width) to (yFrac * height) }
            // A stroke with no points adds nothing. The dot below needs pts[0].
            if (pts.isEmpty()) continue
            stamp(out, width, height, pts[0].first, pts[0].second, rPx) // a single dot
            for (i in 1 until pts.size) {
                val (ax, ay) = pts[i - 1]
                val (bx, by) = pts[i]
                val dx = bx - ax
                val dy = by - ay
                // Stamp densely enough that consecutive circles overlap, so a
                // fast drag lays a continuous band rather than a bead trail.
                val steps = maxOf(1, ceil(hypot(dx, dy) / (rPx / 2f)).toInt())
                // k starts at 1 because the segment's start was already stamped. A 50 px segment
                // with rPx 10 gives ceil(50/5) = 10 stamps, 5 px apart.
                for (k in 1..steps) {
                    val t = k.toFloat() / steps
                    stamp(out, width, height, ax + dx * t, ay + dy * t, rPx)
                }
            }
        }
        return out
    }

    /**
     * Fill a rectangular [area] into the mask: every pixel whose centre
     * falls in the rect's pixel span, clipped to the image, uses the
     * corresponding fine-grid cell of [EraseArea.bits].
     */
    private fun paint(out: BooleanArray, width: Int, height: Int, area: EraseArea) {
        val aw = area.right - area.left
        val ah = area.bottom - area.top
        // An empty or inverted rect fills nothing, and this also avoids dividing by zero below.
        if (aw <= 0f || ah <= 0f) return
        // Bounds round outward, then clamp to the image. The row and column checks below drop edge
        // pixels whose centre lies outside the rect.
        val lo = maxOf(0, floor(area.left * width).toInt())
        val hi = minOf(width - 1, ceil(area.right * width).toInt())
        val top = maxOf(0, floor(area.top * height).toInt())
        val bot = minOf(height - 1, ceil(area.bottom * height).toInt())
        for (y in top..bot) {
            val fr = ((y + 0.5f) / height - area.top) / ah     // 0..1 down the rect
            val row = floor(fr * area.rows).toInt()
            if (row !in 0 until area.rows) continue
            for (x in lo..hi) {
                val fc = ((x + 0.5f) / width - area.left) / aw
                val col = floor(fc * area.cols).toInt()
                if (col !in 0 until area.cols) continue
                if (area.bits[row * area.cols + col]) out[y * width + x] = true
            }
        }
    }

    /**
     * Sets every pixel whose centre lies within rPx of (cx, cy). The box is clamped so off-image
     * parts clip away.
     */
    private fun stamp(out: BooleanArray, width: Int, height: Int, cx: Float, cy: Float, rPx: Float) {
        val rr = rPx * rPx
        val y0 = maxOf(0, floor(cy - rPx).toInt())
        val y1 = minOf(height - 1, ceil(cy + rPx).toInt())
        val x0 = maxOf(0, floor(cx - rPx).toInt())
        val x1 = minOf(width - 1, ceil(cx + rPx).toInt())
        for (y in y0..y1) {
            val dy = (y + 0.5f) - cy
            for (x in x0..x1) {
                val dx = (x + 0.5f) - cx
                if (dx * dx + dy * dy <= rr) out[y * width + x] = true
            }
        }
    }

    /**
     * Nearest-neighbour shrink of the [region] part of [mask] (a row-major
     * grid [width] pixels wide) into a `region.width`×`region.height` ×
     * [factor] grid. Returns `(mask, w, h)`. NN keeps a binary mask's edges
     * hard.
     */
    fun shrink(mask: BooleanArray, width: Int, region: PixelRect, factor: Float): Triple<BooleanArray, Int, Int> {
        // At least 1 so a tiny region or factor still gives a non-empty grid. A width of 200 at
        // factor 0.25 gives 50.
        val w = maxOf(1, (region.width * factor).toInt())
        val h = maxOf(1, (region.height * factor).toInt())
        val out = BooleanArray(w * h)
        for (y in 0 until region.height) {
            // Clamped so rounding never indexes past the grid. Any true source pixel sets its
            // cell, so thin strokes survive the shrink.
            val ny = minOf(h - 1, (y * factor).toInt())
            for (x in 0 until region.width) {
                if (mask[(region.top + y) * width + (region.left + x)]) {
                    out[ny * w + minOf(w - 1, (x * factor).toInt())] = true
                }
            }
        }
        return Triple(out, w, h)
    }

    /** Soften margin in pixels for a [width]×[height] image; at least 1. */
    fun growPixels(width: Int, height: Int): Int = maxOf(1, (maxOf(width, height) * GROW).toInt())

    /**
     * Grow + soften a tight [mask]. The erase is full strength inside the
     * stroke grown by half the margin, zero past the full margin, and ramps
     * 255→0 across the band between. Two-pass chamfer distance transform for
     * an anti-aliased ramp. Returns null when the mask is empty.
     */
    fun soften(mask: BooleanArray, width: Int, height: Int, grow: Int): Softened? {
        var minX = width; var minY = height; var maxX = -1; var maxY = -1
        for (y in 0 until height) for (x in 0 until width) if (mask[y * width + x]) {
            if (x < minX) minX = x; if (x > maxX) maxX = x
            if (y < minY) minY = y; if (y > maxY) maxY = y
        }
        // maxX stays -1 only when no pixel is set.
        if (maxX < 0) return null
        val bl = maxOf(0, minX - grow); val bt = maxOf(0, minY - grow)
        // Padding by grow leaves room for the halo. Right and bottom are one past the last covered
        // pixel.
        val br = minOf(width, maxX + 1 + grow); val bb = minOf(height, maxY + 1 + grow)
        val bounds = PixelRect(bl, bt, br, bb); val bw = bounds.width; val bh = bounds.height
        // Chamfer distance from the stroke (0 on-stroke, growing outward).
        val INF = (1 shl 30) - 1; val d = IntArray(bw * bh)
        for (i in d.indices) {
            val x = bounds.left + i % bw;         val y = bounds.top + i / bw
            d[i] = if (mask[y * width + x]) 0 else INF
        }
        // The forward pass pulls distances from left and upper neighbours, and the backward pass
        // from right and lower. The diagonal cost of 4 approximates 3·√2.
        for (y in 0 until bh) for (x in 0 until bw) {
            val i = y * bw + x; var v = d[i]
            if (x > 0) v = minOf(v, d[i - 1] + 3)
            if (y > 0) { v = minOf(v, d[i - bw] + 3); if (x > 0) v = minOf(v, d[i - bw - 1] + 4); if (x < bw - 1) v = minOf(v, d[i - bw + 1] + 4) }
            d[i] = v
        }
        for (y in bh - 1 downTo 0) for (x in bw - 1 downTo 0) {
            val i = y * bw + x; var v = d[i]
            if (x < bw - 1) v = minOf(v, d[i + 1] + 3)
            if (y < bh - 1) { v = minOf(v, d[i + bw] + 3); if (x < bw - 1) v = minOf(v, d[i + bw + 1] + 4); if (x > 0) v = minOf(v, d[i + bw - 1] + 4) }
            d[i] = v
        }
        // Distances are in chamfer units (3 per straight pixel step).
        val reach = grow * 3                                     // grown stroke's outer edge → alpha 0
        val fade = reach / 2                                     // full-strength core
        // The copy leaves the input mask unchanged.
        val erase = mask.copyOf(); val alpha = ByteArray(bw * bh)
        for (i in d.indices) {
            val dd = d[i]
            if (dd > reach) continue                             // outside the halo — untouched
            val x = bounds.left + i % bw; val y = bounds.top + i / bw
            erase[y * width + x] = true                          // erase out through the halo
            alpha[i] = (when {
                dd <= fade -> 255
                else -> ((reach - dd) * 255) / (reach - fade).coerceAtLeast(1)
            }).coerceIn(0, 255).toByte()
        }
        return Softened(erase, bounds, alpha)
    }

    /**
     * Fraction 0..1 of a source-pixel point within a [sourceWidth]×[sourceHeight]
     * image, for mapping a drawn stroke onto the mask grid. Null when the
     * image is empty or the point falls outside it.
     */
    fun fraction(sourceX: Float, sourceY: Float, sourceWidth: Int, sourceHeight: Int): Pair<Float, Float>? {
        if (sourceWidth <= 0 || sourceHeight <= 0) return null
        val fx = sourceX / sourceWidth
        val fy = sourceY / sourceHeight
        // Both edges, 0 and 1, count as inside.
        if (fx < 0f || fy < 0f || fx > 1f || fy > 1f) return null
        return fx to fy
    }
}
