package com.jalnevia.strata.ui.editor

import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Pure-function image operations: a 5×4 RGB color matrix (the same convention as
 * `android.graphics.ColorMatrix`), and pixel-level helpers (tone/vignette/sharpen/mix)
 * that operate on ARGB int values.
 *
 * Matrix layout (20 floats, row-major, rows = output channel R,G,B,A):
 * `[ a,0,0,0,tx, 0,b,0,0,ty, 0,0,c,0,tz, 0,0,0,1,ta ]`
 * with `outR = m[0]*R + m[1]*G + m[2]*B + m[3]*A + m[4]` (components 0..255).
 */
object ImageOps {

    // ── Matrix primitives ──────────────────────────────────────────────

    fun identity(): FloatArray =
        floatArrayOf(1f, 0f, 0f, 0f, 0f,
                     0f, 1f, 0f, 0f, 0f,
                     0f, 0f, 1f, 0f, 0f,
                     0f, 0f, 0f, 1f, 0f)

    /** Returns `outer · inner` (apply `inner` first, then `outer`). */
    fun concat(outer: FloatArray, inner: FloatArray): FloatArray {
        val out = FloatArray(20)
        for (r in 0..3) {
            for (c in 0..4) {
                // The outer translation is added once, while the inner translation goes through
                // the outer linear part via the k loop at column 4.
                var v = if (c == 4) outer[r * 5 + 4] else 0f
                for (k in 0..3) v += outer[r * 5 + k] * inner[k * 5 + c]
                out[r * 5 + c] = v
            }
        }
        return out
    }

    // ── Adjustment matrices ────────────────────────────────────────────

    private const val LUMA_RED = 0.2126f
    private const val LUMA_GREEN = 0.7152f
    private const val LUMA_BLUE = 0.0722f

    /**
     * Builds the color matrix for a set of [Adjustments]. Order of composition:
     * warmth/tint, then saturation, contrast, brightness (highlights/shadows/vignette
     * are applied per-pixel afterwards in [apply]).
     *
     * - **Contrast:** scale about mid-gray (128). Factor `1 + contrast/100`,
     *   `t = 128·(1−factor)`. `0 ⇒ factor 1 ⇒ identity`.
     * - **Saturation:** luminance mix, `k = 1 + saturation/100`, weights 0.2126/0.7152/0.0722.
     * - **Brightness:** uniform additive `brightness·0.8` on RGB.
     * - **Warmth / tint:** additive R/B shifts (warmth), G shift with half-compensating R/B shift (tint).
     */
    fun colorMatrix(a: Adjustments): FloatArray {
        var m = identity()
        // Warmth 100 adds 30 to R and subtracts 30 from B. Tint 100 subtracts 30 from G and adds
        // 15 to both R and B.
        if (a.warmth != 0 || a.tint != 0) {
            val w = a.warmth * 0.30f
            val ti = a.tint * 0.30f
            // Each new matrix is passed as outer, so it runs after everything built so far:
            // warmth/tint, then saturation, contrast, brightness.
            m = concat(floatArrayOf(
                1f, 0f, 0f, 0f, w + ti / 2f,
                0f, 1f, 0f, 0f, -ti,
                0f, 0f, 1f, 0f, -w + ti / 2f,
                0f, 0f, 0f, 1f, 0f), m)
        }
        if (a.saturation != 0) {
            // Saturation −100 gives k = 0, so every channel becomes the same luma value
            // (grayscale).
            val k = 1f + a.saturation / 100f
            val ir = (1f - k) * LUMA_RED
            val ig = (1f - k) * LUMA_GREEN
            val ib = (1f - k) * LUMA_BLUE
            m = concat(floatArrayOf(
                ir + k, ig, ib, 0f, 0f,
                ir, ig + k, ib, 0f, 0f,
                ir, ig, ib + k, 0f, 0f,
                0f, 0f, 0f, 1f, 0f), m)
        }
        if (a.contrast != 0) {
            val f = 1f + a.contrast / 100f
            // Contrast 50 gives f = 1.5 and t = −64, so 128 maps to 128·1.5 − 64 = 128 and
            // mid-gray stays fixed.
            val t = 128f * (1f - f)
            m = concat(floatArrayOf(
                f, 0f, 0f, 0f, t,
                0f, f, 0f, 0f, t,
                0f, 0f, f, 0f, t,
                0f, 0f, 0f, 1f, 0f), m)
        }
        if (a.brightness != 0) {
            val b = a.brightness * 0.80f
            m = concat(floatArrayOf(
                1f, 0f, 0f, 0f, b,
                0f, 1f, 0f, 0f, b,
                0f, 0f, 1f, 0f, b,
                0f, 0f, 0f, 1f, 0f), m)
        }
        return m
    }

    // ── Application ────────────────────────────────────────────────────

    /** Apply a 5×4 matrix to one ARGB pixel, returning a new ARGB pixel. */
    fun applyMatrix(argb: Int, m: FloatArray): Int {
        val pr = ((argb shr 16) and 0xFF).toFloat()
        val pg = ((argb shr 8) and 0xFF).toFloat()
        val pb = (argb and 0xFF).toFloat()
        val pa = ((argb ushr 24) and 0xFF).toFloat()

        fun clamp(v: Float) = if (v <= 0f) 0 else if (v >= 255f) 255 else v.roundToInt()

        val nr = clamp(m[0] * pr + m[1] * pg + m[2] * pb + m[3] * pa + m[4])
        val ng = clamp(m[5] * pr + m[6] * pg + m[7] * pb + m[8] * pa + m[9])
        val nb = clamp(m[10] * pr + m[11] * pg + m[12] * pb + m[13] * pa + m[14])
        val na = clamp(m[15] * pr + m[16] * pg + m[17] * pb + m[18] * pa + m[19])
        return (na shl 24) or (nr shl 16) or (ng shl 8) or nb
    }

    /**
     * Apply all adjustments in-place to [pixels] (an `width*height` ARGB array, row-major).
     */
    fun apply(pixels: IntArray, width: Int, height: Int, a: Adjustments) {
        if (a.isIdentity || pixels.isEmpty()) return

        // Sharpness first (needs neighborhoods, operates on a snapshot).
        if (a.sharpness != 0) {
            sharpen(pixels, width, height, a.sharpness)
        }

        val m = colorMatrix(a)
        // The matrix stays exactly identity when only tone, vignette or sharpness are set, so the
        // per-pixel matrix pass is skipped.
        val needsMatrix = !m.contentEquals(identity())

        val sh = a.shadows / 100f * 0.35f
        val hi = a.highlights / 100f * 0.35f
        val needsTone = hi != 0f || sh != 0f
        val vig = a.vignette / 100f // >0 darken, <0 lighten
        val needsVig = vig != 0f

        val cx = (width - 1) / 2f
        val cy = (height - 1) / 2f
        // Dividing by the corner distance puts d in 0..1 with 1 at the corners. The floor of 1
        // avoids dividing by zero on a 1×1 image.
        val maxDist = sqrt(cx * cx + cy * cy).coerceAtLeast(1f)

        fun clamp8(v: Float) = if (v <= 0f) 0 else if (v >= 255f) 255 else v.roundToInt()

        for (y in 0 until height) {
            for (x in 0 until width) {
                val i = y * width + x
                var p = pixels[i]
                if (needsMatrix) p = applyMatrix(p, m)

                if (needsTone || needsVig) {
                    var r = ((p shr 16) and 0xFF).toFloat()
                    var g = ((p shr 8) and 0xFF).toFloat()
                    var b = (p and 0xFF).toFloat()

                    if (needsTone) {
                        val l = (LUMA_RED * r + LUMA_GREEN * g + LUMA_BLUE * b) / 255f
                        val inv = 1f - l
                        // shadows lift dark areas, highlights act on bright areas
                        val delta = (sh * inv * inv + hi * l * l) * 255f
                        r += delta; g += delta; b += delta
                    }
                    if (needsVig) {
                        val d = sqrt(((x - cx) * (x - cx) + (y - cy) * (y - cy))) / maxDist
                        // edge falloff starts ~0.35 and reaches full by 1.0
                        val edge = smoothstep(0.35f, 1.0f, d)
                        // With vignette 100 a corner pixel is scaled by 0.2. With vignette −100 it
                        // is scaled by 1.5, then clamped.
                        val darken = 1f - vig * (if (vig > 0f) 0.80f else 0.50f) * edge
                        r *= darken; g *= darken; b *= darken
                    }
                    // Alpha is carried over unchanged, and only RGB is rebuilt from the float
                    // channels.
                    p = (p and 0xFF000000.toInt()) or (clamp8(r) shl 16) or (clamp8(g) shl 8) or clamp8(b)
                }
                pixels[i] = p
            }
        }
    }

    fun smoothstep(edge0: Float, edge1: Float, x: Float): Float {
        val t = ((x - edge0) / (edge1 - edge0)).coerceIn(0f, 1f)
        return t * t * (3f - 2f * t)
    }

    /** Unsharp-mask-lite via 3×3 mean, blended by [amount] (positive sharpens). */
    fun sharpen(pixels: IntArray, width: Int, height: Int, amount: Int) {
        // Images with fewer than 2 columns or rows are left untouched.
        if (amount == 0 || width < 2 || height < 2) return
        // Amount 100 gives k = 1.5. Amount −100 would give −1.5 but is capped at −1, which yields
        // exactly the 3×3 mean, so negative values blur without overshooting.
        val k = (amount / 100f * 1.5f).coerceAtLeast(-1f)
        // Neighbors are read from this snapshot so already-sharpened pixels never feed into later
        // ones.
        val src = pixels.copyOf()
        fun clamp8(v: Float) = if (v <= 0f) 0 else if (v >= 255f) 255 else v.roundToInt()
        for (y in 0 until height) {
            for (x in 0 until width) {
                var sr = 0; var sg = 0; var sb = 0
                for (dy in -1..1) {
                    // Border pixels are repeated for out-of-range neighbors, so edges always
                    // average nine samples.
                    val yy = (y + dy).coerceIn(0, height - 1)
                    for (dx in -1..1) {
                        val xx = (x + dx).coerceIn(0, width - 1)
                        val p = src[yy * width + xx]
                        sr += (p shr 16) and 0xFF; sg += (p shr 8) and 0xFF; sb += p and 0xFF
                    }
                }
                val mr = sr / 9f; val mg = sg / 9f; val mb = sb / 9f
                val o = src[y * width + x]
                val r = ((o shr 16) and 0xFF).toFloat()
                val g = ((o shr 8) and 0xFF).toFloat()
                val b = (o and 0xFF).toFloat()
                val nr = clamp8(r + (r - mr) * k)
                val ng = clamp8(g + (g - mg) * k)
                val nb = clamp8(b + (b - mb) * k)
                pixels[y * width + x] = (o and 0xFF000000.toInt()) or (nr shl 16) or (ng shl 8) or nb
            }
        }
    }

    /**
     * Per-channel linear mix between two ARGB colors: result = under + (over - under) * t.
     *
     * [amount] is coerced to 0..1.
     */
    fun mix(under: Int, over: Int, amount: Float): Int {
        val t = amount.coerceIn(0f, 1f)
        fun channel(shift: Int): Int {
            val u = (under shr shift) and 0xFF
            val o = (over shr shift) and 0xFF
            return (u + (o - u) * t).roundToInt().coerceIn(0, 255)
        }
        // Alpha is mixed too, so the result's opacity lies between the two inputs.
        val a = channel(24)
        val r = channel(16)
        val g = channel(8)
        val b = channel(0)
        return (a shl 24) or (r shl 16) or (g shl 8) or b
    }
}
