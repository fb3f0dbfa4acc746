package com.jalnevia.strata.ui.editor

/**
 * Decides whether a short touch on the drawing pad is a tap rather than a stroke.
 *
 * The slop is measured against the gesture's own start point in view pixels.
 */
object BrushMath {
    // how far a finger may wander during a deliberate tap before it reads as a stroke.
    private const val TAP_SLOP_DP = 12f

    /**
     * True when the gesture from ([downX], [downY]) to ([upX], [upY]) moved no
     * further than [TAP_SLOP_DP] dp, scaled to pixels by [density].
     */
    fun isTap(
        downX: Float,
        downY: Float,
        upX: Float,
        upY: Float,
        density: Float,
    ): Boolean {
        // Squared distances avoid a square root. Density 2 gives a 24 px slop, and movement
        // exactly at the slop still counts as a tap.
        val slop = TAP_SLOP_DP * density
        val dx = upX - downX
        val dy = upY - downY
        return dx * dx + dy * dy <= slop * slop
    }
}
