package com.jalnevia.strata.ui.editor

import android.graphics.Bitmap

/** Automatic adjustments measured from the photo's pixels, or null if that fails. */
internal fun foundAdjustments(photo: Bitmap): Adjustments? = runCatching {
    val width = photo.width
    val height = photo.height
    val pixels = IntArray(width * height)
    photo.getPixels(pixels, 0, width, 0, 0, width, height)
    // A 4000x3000 photo gives step 48; under 500,000 pixels, every pixel is read.
    val step = maxOf(1, pixels.size / 250_000)
    AutoEnhance.of(pixels, step)
}.getOrNull()
