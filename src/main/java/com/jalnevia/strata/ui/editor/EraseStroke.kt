package com.jalnevia.strata.ui.editor

/**
 * One line the eraser drew, in **normalized** image coordinates (0..1 of
 * the crop width/height) so it works at any rendered resolution. [radius]
 * is the eraser's radius as a fraction of the image width. [points] are
 * the drag path. Together these let [EraseMask] regenerate the mask at any
 * resolution.
 */
data class EraseStroke(
    val points: List<Pair<Float, Float>>,
    val radius: Float,
    /**
     * A rectangular fill area instead of a circular stroke. When non-null
     * the mask fills these cells directly. Null for every circular erase
     * stroke.
     */
    val area: EraseArea? = null,
) {
    /**
     * of() leaves points empty and radius 0. mask never reads them, because a non-null area takes
     * the rect path first.
     */
    companion object {
        /** Wrap a rectangular erase [area] as a committable stroke. */
        fun of(area: EraseArea) = EraseStroke(points = emptyList(), radius = 0f, area = area)
    }
}
