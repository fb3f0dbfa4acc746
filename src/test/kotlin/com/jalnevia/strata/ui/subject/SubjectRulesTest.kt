package com.jalnevia.strata.ui.subject

import com.jalnevia.strata.ui.editor.PixelRect
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The cut-out's rules: which subject a tap picks, the bounds it is trimmed to, names and download progress. */
class SubjectRulesTest {

    @Test
    fun pickAndTrim() {
        val room = SubjectBox(0, 0, 100, 100)
        val cup = SubjectBox(40, 40, 10, 10)
        val chair = SubjectBox(70, 0, 30, 60)
        // The smallest box holding the tap wins; a tap on none takes the largest; none found, nothing.
        assertEquals(1, SubjectCut.pick(listOf(room, cup, chair), 45f, 45f))
        assertEquals(0, SubjectCut.pick(listOf(room, cup, chair), 99f, 99f))
        assertEquals(1, SubjectCut.pick(listOf(cup, chair), 5f, 95f))
        assertNull(SubjectCut.pick(emptyList(), 1f, 1f))
        // Opaque bounds are padded, kept in the picture, right and bottom exclusive; faint alpha is no subject.
        val argb = IntArray(100 * 100)
        argb[5 * 100 + 10] = 0xFF000000.toInt()
        argb[50 * 100 + 99] = 0x10000000
        assertEquals(PixelRect(6, 1, 15, 10), SubjectCut.opaqueBounds(argb, 100, 100))
        argb[99 * 100 + 98] = 0x40000000
        assertEquals(PixelRect(6, 1, 100, 100), SubjectCut.opaqueBounds(argb, 100, 100))
        assertNull(SubjectCut.opaqueBounds(IntArray(4), 2, 2))
    }

    @Test
    fun namesAndProgress() {
        assertEquals("my_cat_.png", SubjectCut.fileName("my cat!.png"))
        assertEquals("subject", SubjectCut.fileName(""))
        // Progress is a percent of a known total, never past 100.
        assertEquals(25, SubjectModel.percent(50, 200))
        assertEquals(100, SubjectModel.percent(300, 200))
        assertNull(SubjectModel.percent(50, 0))
    }
}
