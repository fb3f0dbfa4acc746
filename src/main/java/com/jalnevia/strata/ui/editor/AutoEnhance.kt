package com.jalnevia.strata.ui.editor

import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn

/**
 * Estimates the [Adjustments] that would make this photo look better – a plain reading of its
 * histogram, nothing learned.
 *
 * Three observations drive the whole result:
 *  - **Brightness follows the mean** of the luminance distribution; a photo
 *    centered around 128 counts as right exposure.
 *  - **Contrast follows the spread**, scaled from the 1st to the 99th percentile so a handful of
 *    clipped pixels cannot dictate it.
 *  - **Saturation follows how colourful it already is**: near-grey and vivid photos get none,
 *    muted ones get a push.
 */
object AutoEnhance {
    /**
     * @param step sample every [step]-th pixel. 1 reads every pixel.
     */
    fun of(pixels: IntArray, step: Int = 1): Adjustments {
        var sum = 0.0
        var n = 0

        // Histogram, 256 buckets – the two percentiles and the clipped share read off it.
        val hist = IntArray(256)

        // Colourfulness: the spread between the strongest and the weakest channel.
        var chromaSum = 0.0
        // A step of 0 or below is raised to 1, since a zero or negative step would throw.
        for (i in pixels.indices step step.coerceAtLeast(1)) {
            val p = pixels[i]
            // Reads packed ARGB; the alpha byte is ignored.
            val r = (p shr 16) and 0xFF
            val g = (p shr 8) and 0xFF
            val b = p and 0xFF
            val luma = (r * 0.2126f + g * 0.7152f + b * 0.0722f).roundToInt().coerceIn(0, 255)
            hist[luma]++
            sum += luma
            chromaSum += (maxOf(r, g, b) - minOf(r, g, b))
            n++
        }
        // An empty array, or one with no sampled pixels, leaves the photo unchanged and avoids
        // dividing by zero.
        if (n == 0) return Adjustments()

        // Smallest level whose running count exceeds n * q. With n = 1000 and q = 0.01, the target
        // is 10, so this is the level holding the 11th darkest sample.
        fun percentile(q: Float): Int {
            val target = (n * q).toInt()
            var acc = 0
            for (v in 0..255) {
                acc += hist[v]
                if (acc > target) return v
            }
            return 255
        }
        val low = percentile(0.01f)
        val high = percentile(0.99f)
        val mean = (sum / n).toFloat()

        // -- Contrast: stretch the percentile range toward 239 levels.
        val range = (high - low).toFloat()
        // Below 8 levels, a near-flat photo is left unstretched. Otherwise gain is held to
        // 1..1.35, so contrast is 0..35. Example: low 20, high 220 gives a gain of 1.195 and
        // contrast 20.
        val stretch = if (range < 8f) 1f else (239f / range).coerceIn(1f, MAX_STRETCH)
        // A contrast slider value, not a gain: roughly (gain - 1) * 100, held gentle.
        val contrast = ((stretch - 1f) * 100f).roundToInt()

        // -- Brightness: pull the mean, as the contrast stretch moves it, toward middle grey,
        // dropping the shift entirely when it's already close.
        val meanError = 128f - (stretch * (mean - 128f) + 128f)
        // Example: mean 100 at gain 1.2 stretches to 94.4, an error of 33.6, and 33.6 * 0.6 / 0.8
        // = 25.2 becomes 25. An error under 16 gives 0.
        val brightness = if (abs(meanError) < CALM) 0
        else (meanError * PULL / 0.8f).roundToInt().coerceIn(-MAX_BRIGHTNESS, MAX_BRIGHTNESS)

        // -- Saturation: near-grey photos get none, muted ones more, vivid ones none.
        val avgChroma = (chromaSum / n).toFloat()
        // Boost peaks at moderate chroma; vivid photos get none, to avoid oversaturating.
        val saturation = when {
            avgChroma < 18f -> 0
            avgChroma < 40f -> 14
            avgChroma < 70f -> 7
            else -> 0
        }

        // -- Highlights / shadows: only when there is actually something out there to recover.
        val clippedHigh = ((246..255).sumOf { hist[it] }.toFloat() / n)
        val clippedLow = ((0..40).sumOf { hist[it] }.toFloat() / n)
        // Past 6% of samples in 246..255, this runs from -10 up to -35 at 26%. At 16% it is -(12.5
        // + 10), rounded to -23.
        val highlights = if (clippedHigh > 0.06f) -((min(1f, (clippedHigh - 0.06f) / 0.20f)) * 25f + 10f).roundToInt() else 0
        // Past 20% of samples in 0..40, this runs from +10 up to +35 at 50%.
        val shadows = if (clippedLow > 0.20f) ((min(1f, (clippedLow - 0.20f) / 0.30f)) * 25f + 10f).roundToInt() else 0

        return Adjustments(
            brightness = brightness,
            contrast = contrast,
            saturation = saturation,
            highlights = highlights,
            shadows = shadows,
        )
    }

    /**
     * Copies the five estimated values into [current]; warmth, tint, vignette and sharpness
     * stay as they were.
     */
    fun applyTo(current: Adjustments, auto: Adjustments) = current.copy(
        brightness = auto.brightness,
        contrast = auto.contrast,
        saturation = auto.saturation,
        highlights = auto.highlights,
        shadows = auto.shadows,
    )

    // Tuning limits for brightness and contrast.
    private const val MAX_BRIGHTNESS = 25
    private const val MAX_STRETCH = 1.35f
    private const val PULL = 0.6f
    private const val CALM = 16f
}
