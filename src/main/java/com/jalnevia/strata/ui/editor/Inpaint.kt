package com.jalnevia.strata.ui.editor

import kotlin.math.ceil
import kotlin.math.roundToInt
import kotlin.random.Random

/**
 * Fills an erased hole from the rest of the picture, in the three steps [EditorRender] erases
 * with: the region around the hole, a fill in which each hole pixel copies the known pixel whose
 * neighbourhood looks most like its own (a match map found by propagation and random search over
 * a few passes, starting from a fill grown in from the hole's edge), and, when that work was done
 * at a smaller size, the full-size detail read back through the match map.
 */
object Inpaint {
    /** Patches are (2·PATCH + 1)² pixels, 7×7. */
    private const val PATCH = 3
    private const val PASSES = 5

    /** A fixed seed, so the same strokes always give the same fill when undo replays them. */
    private const val SEED = 7

    /**
     * [pixels] with the hole filled, and its match map [nnf]: for each hole pixel, the index of
     * the known pixel it was matched to, -1 elsewhere. The map is null when nothing was filled.
     */
    class Filled(val pixels: IntArray, val nnf: IntArray?)

    /**
     * The bounds of [mask], grown on every side by [margin] times their longer side and kept
     * within the [width]×[height] image; the growth is what the fill copies from. Null for an
     * empty mask.
     */
    fun region(mask: BooleanArray, width: Int, height: Int, margin: Float): PixelRect? {
        var minX = width; var minY = height; var maxX = -1; var maxY = -1
        for (y in 0 until height) for (x in 0 until width) if (mask[y * width + x]) {
            if (x < minX) minX = x; if (x > maxX) maxX = x
            if (y < minY) minY = y; if (y > maxY) maxY = y
        }
        if (maxX < 0) return null
        val pad = ceil(margin * maxOf(maxX - minX + 1, maxY - minY + 1)).toInt()
        return PixelRect(
            maxOf(0, minX - pad), maxOf(0, minY - pad),
            minOf(width, maxX + 1 + pad), minOf(height, maxY + 1 + pad),
        )
    }

    /**
     * Fills the [hole] of a [width]×[height] picture from its known pixels. Nothing is filled
     * when there is no hole or no known pixel to copy from. The fill starts on a half-size copy
     * (and so on down, while the hole is wider than a few patches), so that what runs through
     * the hole is settled where the hole is small, and each finer size starts from that map.
     */
    fun fillWithMap(pixels: IntArray, width: Int, height: Int, hole: BooleanArray): Filled {
        val out = pixels.copyOf()
        val count = hole.count { it }
        if (count == 0 || count == out.size) return Filled(out, null)
        val random = Random(SEED)
        val smaller = if (minOf(width, height) / 2 > 2 * PATCH && span(hole, width, height) > 4 * PATCH) {
            val w = (width + 1) / 2
            val h = (height + 1) / 2
            val small = half(out, width, height, hole, w, h)
            fillWithMap(small.first, w, h, small.second).nnf?.let { IntArray(out.size) { p ->
                val m = it[(p / width / 2) * w + p % width / 2]
                if (!hole[p] || m < 0) -1
                else minOf(height - 1, m / w * 2 + p / width % 2) * width + minOf(width - 1, m % w * 2 + p % width % 2)
            } }
        } else null
        return Filled(out, match(out, width, height, hole, smaller, random))
    }

    /**
     * Fills the hole of [out] in place and returns its match map; [start] is the map brought up
     * from the half size, or null to start from a fill grown in from the hole's edge.
     */
    private fun match(out: IntArray, width: Int, height: Int, hole: BooleanArray, start: IntArray?, random: Random): IntArray {
        val holes = ArrayList<Int>()
        for (i in hole.indices) if (hole[i]) holes.add(i)
        // A source's whole patch lies in the picture and outside the hole; a picture too small
        // for that takes every known pixel, and patches then repeat their edge.
        var source = BooleanArray(out.size) { whole(it, width, height, hole) }
        if (source.none { it }) source = BooleanArray(out.size) { !hole[it] }
        val sources = source.indices.filter { source[it] }

        val nnf = IntArray(out.size) { -1 }
        for (p in holes) {
            val m = start?.get(p) ?: -1
            nnf[p] = if (m >= 0 && source[m]) m else sources[random.nextInt(sources.size)]
        }
        if (start == null) peel(out, width, height, hole) else for (p in holes) out[p] = out[nnf[p]]
        val cost = IntArray(out.size)
        repeat(PASSES) { pass ->
            for (p in holes) cost[p] = distance(out, width, height, p, nnf[p], Int.MAX_VALUE)
            // Passes alternate their direction, so good matches spread both ways.
            val step = if (pass % 2 == 0) 1 else -1
            for (k in holes.indices) {
                val p = holes[if (step == 1) k else holes.size - 1 - k]
                val x = p % width
                val y = p / width
                fun attempt(q: Int) {
                    if (q < 0 || q >= out.size || !source[q] || q == nnf[p]) return
                    val d = distance(out, width, height, p, q, cost[p])
                    if (d < cost[p]) { cost[p] = d; nnf[p] = q }
                }
                // Propagation: the neighbour visited before this pixel lends its match, moved by
                // the same step.
                if (x - step in 0 until width && nnf[p - step] >= 0) {
                    val m = nnf[p - step]
                    if (m % width + step in 0 until width) attempt(m + step)
                }
                if (y - step in 0 until height && nnf[p - step * width] >= 0) attempt(nnf[p - step * width] + step * width)
                // Random search around the best match, in windows halving down to one pixel.
                var r = maxOf(width, height)
                while (r >= 1) {
                    val m = nnf[p]
                    val sx = (m % width + random.nextInt(-r, r + 1)).coerceIn(0, width - 1)
                    val sy = (m / width + random.nextInt(-r, r + 1)).coerceIn(0, height - 1)
                    attempt(sy * width + sx)
                    r /= 2
                }
            }
            vote(out, width, height, hole, holes, nnf)
        }
        return nnf
    }

    /** The half-size picture, each pixel the mean of the known ones it covers, and its hole: cells that cover any hole pixel. */
    private fun half(px: IntArray, width: Int, height: Int, hole: BooleanArray, w: Int, h: Int): Pair<IntArray, BooleanArray> {
        val small = IntArray(w * h)
        val smallHole = BooleanArray(w * h)
        for (y in 0 until h) for (x in 0 until w) {
            val known = ArrayList<Int>(4)
            for (dy in 0..1) for (dx in 0..1) {
                val fx = minOf(width - 1, x * 2 + dx)
                val fy = minOf(height - 1, y * 2 + dy)
                if (hole[fy * width + fx]) smallHole[y * w + x] = true else known.add(fy * width + fx)
            }
            if (known.isNotEmpty()) small[y * w + x] = mean(px, known)
        }
        return small to smallHole
    }

    /** The longer side of the hole's bounds. */
    private fun span(hole: BooleanArray, width: Int, height: Int): Int {
        var minX = width; var minY = height; var maxX = -1; var maxY = -1
        for (i in hole.indices) if (hole[i]) {
            val x = i % width; val y = i / width
            if (x < minX) minX = x; if (x > maxX) maxX = x
            if (y < minY) minY = y; if (y > maxY) maxY = y
        }
        return maxOf(maxX - minX + 1, maxY - minY + 1)
    }

    /**
     * The full-size fill of a [width]×[height] region: each pixel of [mask] takes the original
     * pixel from [source] that the match map [nnf] (made on the [holeW]×[holeH] work grid, [scale]
     * times the region's size) points at, so the fill keeps the texture the work size lost.
     * Pixels whose match falls outside the picture or back into the mask keep [upscaled]. Null when
     * the map does not fit the work grid.
     */
    fun detail(
        source: IntArray, width: Int, height: Int, mask: BooleanArray, upscaled: IntArray,
        nnf: IntArray, holeW: Int, holeH: Int, scale: Float,
    ): IntArray? {
        if (nnf.size != holeW * holeH || scale <= 0f) return null
        val out = upscaled.copyOf()
        for (y in 0 until height) for (x in 0 until width) {
            if (!mask[y * width + x]) continue
            val cx = minOf(holeW - 1, (x * scale).toInt())
            val cy = minOf(holeH - 1, (y * scale).toInt())
            val m = nnf[cy * holeW + cx]
            if (m < 0) continue
            // The match's offset on the work grid, in full-size pixels.
            val sx = x + ((m % holeW - cx) / scale).roundToInt()
            val sy = y + ((m / holeW - cy) / scale).roundToInt()
            if (sx !in 0 until width || sy !in 0 until height || mask[sy * width + sx]) continue
            out[y * width + x] = source[sy * width + sx]
        }
        return out
    }

    /** A first fill, grown in from the hole's edge one ring at a time, each pixel the mean of its filled neighbours. */
    private fun peel(out: IntArray, width: Int, height: Int, hole: BooleanArray) {
        val done = BooleanArray(out.size) { !hole[it] }
        val queued = BooleanArray(out.size)
        var ring = ArrayList<Int>()
        for (i in out.indices) if (hole[i] && neighbours(i, width, height).any { done[it] }) {
            ring.add(i); queued[i] = true
        }
        while (ring.isNotEmpty()) {
            val values = IntArray(ring.size) { mean(out, neighbours(ring[it], width, height).filter { n -> done[n] }) }
            val next = ArrayList<Int>()
            for ((k, p) in ring.withIndex()) {
                out[p] = values[k]
                done[p] = true
                for (n in neighbours(p, width, height)) if (!done[n] && !queued[n]) { next.add(n); queued[n] = true }
            }
            ring = next
        }
    }

    /** Each hole pixel becomes the mean of what the matches of the patches covering it say it is. */
    private fun vote(out: IntArray, width: Int, height: Int, hole: BooleanArray, holes: List<Int>, nnf: IntArray) {
        val values = IntArray(holes.size)
        for ((k, p) in holes.withIndex()) {
            val x = p % width
            val y = p / width
            val said = ArrayList<Int>()
            for (dy in -PATCH..PATCH) for (dx in -PATCH..PATCH) {
                val qx = x + dx
                val qy = y + dy
                if (qx !in 0 until width || qy !in 0 until height || !hole[qy * width + qx]) continue
                val m = nnf[qy * width + qx]
                val sx = m % width - dx
                val sy = m / width - dy
                if (sx !in 0 until width || sy !in 0 until height || hole[sy * width + sx]) continue
                said.add(sy * width + sx)
            }
            values[k] = if (said.isEmpty()) out[nnf[p]] else mean(out, said)
        }
        for ((k, p) in holes.withIndex()) out[p] = values[k]
    }

    /** Sum of squared colour differences between the patches around [p] and [q], stopping once past [limit]. */
    private fun distance(px: IntArray, width: Int, height: Int, p: Int, q: Int, limit: Int): Int {
        val x = p % width; val y = p / width
        val sx = q % width; val sy = q / width
        var d = 0
        for (dy in -PATCH..PATCH) {
            val ty = y + dy
            if (ty !in 0 until height) continue
            val qy = (sy + dy).coerceIn(0, height - 1)
            for (dx in -PATCH..PATCH) {
                val tx = x + dx
                if (tx !in 0 until width) continue
                val a = px[ty * width + tx]
                val b = px[qy * width + (sx + dx).coerceIn(0, width - 1)]
                val dr = ((a shr 16) and 0xFF) - ((b shr 16) and 0xFF)
                val dg = ((a shr 8) and 0xFF) - ((b shr 8) and 0xFF)
                val db = (a and 0xFF) - (b and 0xFF)
                d += dr * dr + dg * dg + db * db
            }
            if (d >= limit) return d
        }
        return d
    }

    private fun whole(i: Int, width: Int, height: Int, hole: BooleanArray): Boolean {
        val x = i % width
        val y = i / width
        if (x < PATCH || y < PATCH || x >= width - PATCH || y >= height - PATCH) return false
        for (dy in -PATCH..PATCH) for (dx in -PATCH..PATCH) if (hole[(y + dy) * width + x + dx]) return false
        return true
    }

    private fun neighbours(i: Int, width: Int, height: Int): List<Int> {
        val x = i % width
        val y = i / width
        val out = ArrayList<Int>(8)
        for (dy in -1..1) for (dx in -1..1) {
            if ((dx != 0 || dy != 0) && x + dx in 0 until width && y + dy in 0 until height) out.add(i + dy * width + dx)
        }
        return out
    }

    private fun mean(px: IntArray, of: List<Int>): Int {
        var a = 0; var r = 0; var g = 0; var b = 0
        for (i in of) {
            val c = px[i]
            a += c ushr 24; r += (c shr 16) and 0xFF; g += (c shr 8) and 0xFF; b += c and 0xFF
        }
        val n = of.size
        return ((a / n) shl 24) or ((r / n) shl 16) or ((g / n) shl 8) or (b / n)
    }
}
