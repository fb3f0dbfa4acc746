package com.jalnevia.strata.ui.editor

import com.google.gson.JsonParser
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The editor's rules: crop geometry, adjustments, the fill of an erased hole, the Scriber's answer and the stage's zoom. */
class EditorRulesTest {

    private fun rgb(r: Int, g: Int, b: Int) = (0xFF shl 24) or (r shl 16) or (g shl 8) or b

    private fun channels(c: Int) = listOf((c shr 16) and 0xFF, (c shr 8) and 0xFF, c and 0xFF)

    private fun assertCrop(expected: CropRect, actual: CropRect) {
        assertArrayEquals(
            floatArrayOf(expected.left, expected.top, expected.right, expected.bottom),
            floatArrayOf(actual.left, actual.top, actual.right, actual.bottom), 1e-4f,
        )
    }

    @Test
    fun cropGeometry() {
        // An aspect crop is centred on the turned frame: wide frames lose their sides, tall ones top and bottom.
        assertCrop(CropRect(0.21875f, 0f, 0.78125f, 1f), EditGeometry.centredCrop(1600, 900, Aspect.SQUARE))
        assertCrop(CropRect(0f, 0.341797f, 1f, 0.658203f), EditGeometry.centredCrop(900, 1600, Aspect.R16_9))
        assertEquals(CropRect(), EditGeometry.centredCrop(1600, 900, Aspect.FREE))
        // The output is the crop of the turned size.
        val turned = EditState(quarterTurns = 1, crop = CropRect(0.25f, 0f, 0.75f, 1f))
        assertEquals(1500 to 4000, EditGeometry.outputSize(4000, 3000, turned))
        // A drag keeps the minimum size and the aspect in pixels, shrinking to fit above the bottom.
        assertCrop(CropRect(0.5f, 0.2f, 0.55f, 0.25f), EditGeometry.constrain(CropRect(0.5f, 0.2f, 0.51f, 0.21f), 1000, 1000, Aspect.FREE))
        assertCrop(CropRect(0f, 0f, 0.5f, 0.5f), EditGeometry.constrain(CropRect(0f, 0f, 0.5f, 0.9f), 1600, 900, Aspect.R16_9))
        assertCrop(CropRect(0.1f, 0.8f, 0.3f, 1f), EditGeometry.constrain(CropRect(0.1f, 0.8f, 0.6f, 0.9f), 1600, 900, Aspect.R16_9))
        // Straightening scales up just enough to cover the frame.
        assertEquals(1.41421f, EditGeometry.straightenScale(100, 100, 45f), 1e-4f)
        assertEquals(1f, EditGeometry.straightenScale(100, 100, 0f))
        // A flip mirrors the crop; a turn wraps and starts a fresh crop.
        val cropped = EditState(quarterTurns = 3, crop = CropRect(0.1f, 0.2f, 0.4f, 0.9f))
        assertCrop(CropRect(0.6f, 0.2f, 0.9f, 0.9f), cropped.flippedOver().crop)
        assertEquals(EditState(quarterTurns = 0), cropped.rotatedClockwise())
        // The aspect choice alone is no edit.
        assertTrue(EditState(aspect = Aspect.SQUARE).isIdentity)
    }

    @Test
    fun adjustments() {
        fun adjusted(c: Int, a: Adjustments, w: Int = 1, h: Int = 1): IntArray = IntArray(w * h) { c }.also { ImageOps.apply(it, w, h, a) }
        // Contrast turns about mid-grey; brightness adds 0.8 a step; warmth moves red against blue.
        assertEquals(listOf(128, 128, 236), channels(adjusted(rgb(128, 128, 200), Adjustments(contrast = 50))[0]))
        assertEquals(listOf(140, 140, 140), channels(adjusted(rgb(100, 100, 100), Adjustments(brightness = 50))[0]))
        assertEquals(listOf(130, 100, 70), channels(adjusted(rgb(100, 100, 100), Adjustments(warmth = 100))[0]))
        // No saturation leaves the luminance grey.
        assertEquals(listOf(118, 118, 118), channels(adjusted(rgb(200, 100, 50), Adjustments(saturation = -100))[0]))
        // A vignette leaves the centre and darkens the corners; shadows lift the dark.
        val vignetted = adjusted(rgb(200, 200, 200), Adjustments(vignette = 100), 9, 9)
        assertEquals(rgb(200, 200, 200), vignetted[40])
        assertEquals(listOf(40, 40, 40), channels(vignetted[0]))
        assertTrue(channels(adjusted(rgb(20, 20, 20), Adjustments(shadows = 100))[0])[0] > 90)
        // Full negative sharpness is the 3×3 mean, no overshoot.
        val dot = IntArray(9) { if (it == 4) rgb(90, 90, 90) else rgb(0, 0, 0) }
        ImageOps.sharpen(dot, 3, 3, -100)
        assertEquals(listOf(10, 10, 10), channels(dot[4]))
        // Sums clamp per field, so a filter on a strong slider stays within -100..100.
        assertEquals(Adjustments(contrast = 100, saturation = -100), Adjustments(contrast = 80, saturation = -20) + Filter.NOIR.adjust.copy(shadows = 0))
        assertEquals(-86, EditState(adjust = Adjustments(saturation = 14), filter = Filter.MONO).totalAdjust.saturation)
    }

    @Test
    fun autoEnhance() {
        // A flat photo is not stretched; a dull ramp gets the most contrast Auto gives and some colour.
        assertEquals(Adjustments(), AutoEnhance.of(IntArray(1000) { rgb(128, 128, 128) }))
        val ramp = IntArray(1000) { val v = 90 + 70 * it / 1000; rgb(v, v + 10, v + 30) }
        val auto = AutoEnhance.of(ramp)
        assertEquals(35, auto.contrast)
        assertEquals(14, auto.saturation)
        // A dark photo is brightened; Auto leaves warmth and the rest as they were.
        assertTrue(AutoEnhance.of(IntArray(1000) { rgb(40 + it % 20, 40 + it % 20, 40 + it % 20) }).brightness > 0)
        assertEquals(Adjustments(warmth = 30, contrast = 35, saturation = 14), AutoEnhance.applyTo(Adjustments(warmth = 30, contrast = -5), auto))
    }

    /** Stripes 4 px wide, green and blue, [w]×[h], with a hole of [hole] pixels painted red. */
    private fun striped(w: Int, h: Int, hole: (Int, Int) -> Boolean): Pair<IntArray, BooleanArray> {
        val mask = BooleanArray(w * h) { hole(it % w, it / w) }
        return IntArray(w * h) { if (mask[it]) rgb(255, 0, 0) else stripe(it % w) } to mask
    }

    private fun stripe(x: Int) = if (x / 4 % 2 == 0) rgb(0, 160, 0) else rgb(0, 0, 192)

    @Test
    fun fillOfAnErasedHole() {
        // The region is the hole's bounds grown by margin × their longer side, within the picture.
        val mask = BooleanArray(100 * 100) { it % 100 in 10..19 && it / 100 in 10..14 }
        assertEquals(PixelRect(0, 0, 30, 25), Inpaint.region(mask, 100, 100, 1f))
        assertEquals(PixelRect(5, 5, 25, 20), Inpaint.region(mask, 100, 100, 0.5f))
        assertNull(Inpaint.region(BooleanArray(100), 10, 10, 1f))

        // The hole takes the stripes that run through it, copied from known pixels only.
        val (pixels, hole) = striped(96, 64) { x, y -> x in 30..61 && y in 20..43 }
        val filled = Inpaint.fillWithMap(pixels, 96, 64, hole)
        for (i in pixels.indices) {
            assertEquals("pixel $i", if (hole[i]) stripe(i % 96) else pixels[i], filled.pixels[i])
            val match = filled.nnf!![i]
            assertTrue(if (hole[i]) match >= 0 && !hole[match] else match == -1)
        }
        // Nothing to copy from: the picture comes back as it was, without a map.
        val whole = Inpaint.fillWithMap(IntArray(16) { 7 }, 4, 4, BooleanArray(16) { true })
        assertNull(whole.nnf)
        assertEquals(7, whole.pixels[5])
    }

    @Test
    fun fillDetailAtFullSize() {
        // A 8×8 region worked at half size: the left half is the hole; every work cell matches
        // the cell two to its right, so each full-size pixel takes the original four to its right.
        val source = IntArray(64) { rgb(it, 0, 0) }
        val mask = BooleanArray(64) { it % 8 < 4 }
        val nnf = IntArray(16) { if (it % 4 < 2) it + 2 else -1 }
        val upscaled = IntArray(64) { rgb(0, 0, 9) }
        val detail = Inpaint.detail(source, 8, 8, mask, upscaled, nnf, 4, 4, 0.5f)!!
        for (i in 0 until 64) assertEquals("pixel $i", if (mask[i]) source[i + 4] else upscaled[i], detail[i])
        // A match that lands back in the hole keeps the scaled-up fill.
        val inside = Inpaint.detail(source, 8, 8, mask, upscaled, IntArray(16) { if (it % 4 < 2) it - it % 4 else -1 }, 4, 4, 0.5f)!!
        assertEquals(upscaled[1], inside[1])
        // A map made for another work size is not read.
        assertNull(Inpaint.detail(source, 8, 8, mask, upscaled, IntArray(9), 4, 4, 0.5f))
    }

    @Test
    fun eraseMask() {
        // A stroke stamps round at its radius (a fraction of the width) and is softened past its edge.
        val mask = EraseMask.mask(listOf(EraseStroke(listOf(0.5f to 0.5f), 0.1f)), 40, 40)
        assertTrue(mask[20 * 40 + 20] && mask[20 * 40 + 16] && !mask[20 * 40 + 15])
        val soft = EraseMask.soften(mask, 40, 40, 3)!!
        assertEquals(1f, soft.weight(20, 20))
        assertEquals(0f, soft.weight(5, 5))
        assertTrue(soft.weight(14, 20) in 0.01f..0.99f)
        assertNull(EraseMask.soften(BooleanArray(16), 4, 4, 1))
        // A tapped object's outline fills its cells over the picture.
        val area = EraseArea(0.5f, 0f, 1f, 0.5f, 2, 1, booleanArrayOf(false, true))
        val cells = EraseMask.mask(listOf(EraseStroke.of(area)), 8, 8)
        assertEquals(listOf(6, 7), (0 until 8).filter { cells[it] })
        assertTrue(!cells[4 * 8 + 7])
    }

    @Test
    fun scriberAnswer() {
        val state = EditState(adjust = Adjustments(brightness = 5), filter = Filter.WARM)
        fun answer(json: String) = JsonParser.parseString(json).asJsonObject
        // Values are clamped and rounded; what the answer leaves out keeps its value.
        val next = ScriberEdit.apply(state, answer("""{"edit":{"adjust":{"contrast":140,"tint":-12.6},"filter":"Mono","straighten":60}}"""), 1600, 900)!!
        assertEquals(Adjustments(brightness = 5, contrast = 100, tint = -13), next.adjust)
        assertEquals(Filter.MONO, next.filter)
        assertEquals(45f, next.straighten)
        // A new aspect or turn rebuilds the crop on the turned frame, and a flip mirrors that crop.
        val turned = ScriberEdit.apply(state, answer("""{"edit":{"quarter_turns":1,"aspect":"16:9","flipped":true}}"""), 1600, 900)!!
        assertCrop(CropRect(0f, 0.341797f, 1f, 0.658203f), turned.crop)
        assertTrue(turned.flipped)
        // No edit object is an unclear answer; "changed" defaults to true.
        assertNull(ScriberEdit.apply(state, answer("""{"summary":"?"}"""), 10, 10))
        assertTrue(ScriberEdit.changed(answer("{}")))
        assertEquals("warm it up", ScriberEdit.request("  warm \n it   up ", state)["request"].asString)
        assertEquals("warm", ScriberEdit.request("x", state)["current"].asJsonObject["filter"].asString)
    }

    @Test
    fun stageZoom() {
        // Zooming about a point keeps that point where it was.
        val (tx, ty) = StageMath.zoomAbout(10f, -5f, 2f, 30f, 40f)
        assertEquals(30f to 40f, tx + 2f * (30f - 10f) to ty + 2f * (40f - -5f))
        // The pan stays within half the overflow; at zoom 1 there is none.
        assertEquals(50f to -25f, StageMath.clampPan(80f, -80f, 2f, 100f, 50f))
        val (px, py) = StageMath.clampPan(80f, -80f, 1f, 100f, 50f)
        assertEquals(0f, px, 0f)
        assertEquals(0f, py, 0f)
        assertEquals(6f, StageMath.clampZoom(9f))
    }
}
