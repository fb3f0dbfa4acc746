/*
 * Holds nine integer edit values as one immutable value; plus merges two of them field by field
 * through clamp, and isIdentity detects the all-zero default. The constructor applies no clamp, so
 * only sums are bounded.
 */
package com.jalnevia.strata.ui.editor

import kotlin.ranges.coerceIn

/**
 * One snapshot of the photo's entire current look.
 *
 * Negative is "less", positive is "more"; combined values are clamped to -100..100.
 */
data class Adjustments(
    val brightness: Int = 0,
    val contrast: Int = 0,
    val saturation: Int = 0,
    val warmth: Int = 0,
    val tint: Int = 0,
    val highlights: Int = 0,
    val shadows: Int = 0,
    val vignette: Int = 0,
    val sharpness: Int = 0,
) {
    val isIdentity: Boolean get() = this == Adjustments()

    /**
     * Each field is summed and clamped on its own; for example, brightness 80 + 50 = 130 becomes
     * 100, while contrast -30 + 10 stays -20.
     */
    operator fun plus(other: Adjustments) =
        Adjustments(
            brightness = clamp(brightness + other.brightness),
            contrast = clamp(contrast + other.contrast),
            saturation = clamp(saturation + other.saturation),
            warmth = clamp(warmth + other.warmth),
            tint = clamp(tint + other.tint),
            highlights = clamp(highlights + other.highlights),
            shadows = clamp(shadows + other.shadows),
            vignette = clamp(vignette + other.vignette),
            sharpness = clamp(sharpness + other.sharpness),
        )

    companion object {
        fun clamp(v: Int) = v.coerceIn(-100, 100)
    }
}
