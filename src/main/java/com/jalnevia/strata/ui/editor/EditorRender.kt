package com.jalnevia.strata.ui.editor

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import kotlin.math.max
import kotlin.math.min

/**
 * Save runs one draw: rotate and flip from the untouched pixels, crop, then correct. The preview
 * draws the same matrix at a lower scale.
 */
object EditorRender {
    const val ERASE_MARGIN = 1f

    /** Longest edge the inpainting works at; larger regions are scaled down and back up. */
    const val ERASE_WORK_EDGE = 640

    fun render(photo: Bitmap, state: EditState, scale: Float = 1f, crop: Boolean = true): Bitmap {
        val (rawW, rawH) = EditGeometry.rotatedSize(photo.width, photo.height, state.quarterTurns)
        val (w, h) = if (crop) EditGeometry.outputSize(photo.width, photo.height, state)
        else rawW to rawH
        // Each side is at least 1, because a small scale could round it to 0 and createBitmap
        // rejects zero sizes.
        val out = Bitmap.createBitmap(max(1, (w * scale).toInt()), max(1, (h * scale).toInt()), Bitmap.Config.ARGB_8888)
        Canvas(out).drawBitmap(
            photo, matrix(photo.width, photo.height, state, scale, crop),
            Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG),
        )
        // Adjustments and filter are applied together in a single pass.
        val adjust = state.totalAdjust
        // When there is nothing to correct, the pixels are not read back or written.
        if (!adjust.isIdentity) {
            val pixels = IntArray(out.width * out.height)
            out.getPixels(pixels, 0, out.width, 0, 0, out.width, out.height)
            ImageOps.apply(pixels, out.width, out.height, adjust)
            out.setPixels(pixels, 0, out.width, 0, 0, out.width, out.height)
        }
        return out
    }

    /**
     * The whole transform as one matrix: quarter turns, flip, straighten, crop offset, then scale.
     */
    fun matrix(
        width: Int, height: Int, state: EditState, scale: Float = 1f, crop: Boolean = true,
    ): Matrix {
        val (rawW, rawH) = EditGeometry.rotatedSize(width, height, state.quarterTurns)
        val m = Matrix()
        // Turning about the origin puts the picture at negative coordinates. The translate brings
        // it back: one turn spans x from -height to 0, so it is shifted by height.
        m.postRotate(state.quarterTurns * 90f)
        when (state.quarterTurns) {
            1 -> m.postTranslate(height.toFloat(), 0f)
            2 -> m.postTranslate(width.toFloat(), height.toFloat())
            3 -> m.postTranslate(0f, width.toFloat())
        }
        // The mirror is about the centre of the turned frame, so the picture stays inside it.
        if (state.flipped) m.postScale(-1f, 1f, rawW / 2f, rawH / 2f)
        if (state.straighten != 0f) {
            val s = EditGeometry.straightenScale(rawW, rawH, state.straighten)
            m.postRotate(state.straighten, rawW / 2f, rawH / 2f)
            m.postScale(s, s, rawW / 2f, rawH / 2f)
        }
        // The crop is normalised to the turned frame. For example, left 0.25 on an 800-wide frame
        // shifts by 200.
        if (crop) m.postTranslate(-state.crop.left * rawW, -state.crop.top * rawH)
        // Scaling comes last, so the crop offset above is in full-size pixels.
        if (scale != 1f) m.postScale(scale, scale)
        return m
    }

    /**
     * Fill each removed region in from its surroundings rather than paint over it.
     * Strokes are filled one at a time, each on the result of the previous one.
     */
    fun erase(photo: Bitmap, strokes: List<EraseStroke>): Bitmap {
        var current = photo
        // Each stroke sees the fill of the ones before it.
        for (stroke in strokes) current = eraseOne(current, stroke)
        return current
    }

    private fun eraseOne(photo: Bitmap, stroke: EraseStroke): Bitmap {
        val (w, h) = photo.width to photo.height
        val mask = EraseMask.mask(listOf(stroke), w, h)
        val grow = EraseMask.growPixels(w, h)
        // With nothing left to soften, the same photo is returned unchanged.
        val softened = EraseMask.soften(mask, w, h, grow) ?: return photo
        val full = softened.mask
        val region = Inpaint.region(full, w, h, ERASE_MARGIN) ?: return photo
        // For example, a 1280×900 region works at 0.5. The min keeps small regions from ever being
        // enlarged.
        val scale = min(1f, ERASE_WORK_EDGE.toFloat() / maxOf(region.width, region.height))

        val crop = Bitmap.createBitmap(photo, region.left, region.top, region.width, region.height)
        val cropPixels = IntArray(region.width * region.height)
        crop.getPixels(cropPixels, 0, region.width, 0, 0, region.width, region.height)
        val (hole, holeW, holeH) = EraseMask.shrink(full, w, region, scale)
        val work = if (scale < 1f) Bitmap.createScaledBitmap(crop, holeW, holeH, true) else crop
        val workPixels = IntArray(holeW * holeH)
        work.getPixels(workPixels, 0, holeW, 0, 0, holeW, holeH)

        val filled = Inpaint.fillWithMap(workPixels, holeW, holeH, hole)
        // This is the full mask cut down to the region, read row by row.
        val regionMask = BooleanArray(region.width * region.height) {
            full[(region.top + it / region.width) * w + region.left + it % region.width]
        }
        // Scaled back up, then given detail from the original when a match map is available.
        val fill = if (scale < 1f) {
            val big = Bitmap.createScaledBitmap(
                Bitmap.createBitmap(filled.pixels, holeW, holeH, Bitmap.Config.ARGB_8888),
                region.width, region.height, true,
            )
            var pixels = IntArray(region.width * region.height)
            big.getPixels(pixels, 0, region.width, 0, 0, region.width, region.height)
            filled.nnf?.let {
                Inpaint.detail(cropPixels, region.width, region.height, regionMask, pixels, it, holeW, holeH, scale)
                    ?.let { d -> pixels = d }
            }
            pixels
        } else filled.pixels

        // Writes go to a mutable copy, so the input bitmap is left untouched.
        val out = photo.copy(Bitmap.Config.ARGB_8888, true)
        val row = IntArray(region.width)
        for (j in 0 until region.height) {
            out.getPixels(row, 0, region.width, region.left, region.top + j, region.width, 1)
            for (i in 0 until region.width) {
                if (regionMask[j * region.width + i]) {
                    // Blend across the softened margin instead of leaving a hard edge.
                    val a = softened.weight(region.left + i, region.top + j)
                    row[i] = if (a >= 1f) fill[j * region.width + i]
                    else ImageOps.mix(row[i], fill[j * region.width + i], a)
                }
            }
            out.setPixels(row, 0, region.width, region.left, region.top + j, region.width, 1)
        }
        return out
    }
}
