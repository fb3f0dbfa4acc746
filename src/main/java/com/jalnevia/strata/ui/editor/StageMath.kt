package com.jalnevia.strata.ui.editor

/**
 * Pure view geometry for the editor's pinch-zoom and pan.
 *
 * [clampZoom] bounds the scale, [zoomAbout] fixes the focal point, [clampPan] bounds the
 * translation.
 */
object StageMath {
    /** Clamp a scale into the allowed range of 1 to 6. */
    fun clampZoom(zoom: Float): Float = zoom.coerceIn(1f, 6f)

    /**
     * Pan after scaling about the focal point `(px, py)` by `factor`, from pan `(tx, ty)`.
     * Derived from `new = p - (p - t) * factor`, which keeps the focal point in place.
     */
    fun zoomAbout(tx: Float, ty: Float, factor: Float, px: Float, py: Float): Pair<Float, Float> =
        (px - (px - tx) * factor) to (py - (py - ty) * factor)

    /** Clamp translation to the interval where the scaled content still fills the view. */
    fun clampPan(tx: Float, ty: Float, zoom: Float, width: Float, height: Float): Pair<Float, Float> {
        // The limit is half the overflow. At zoom 2 with width 100, px is 50, so tx stays in
        // -50..50. At zoom 1 the pan is pinned to 0.
        val px = (zoom * width - width) / 2f
        val py = (zoom * height - height) / 2f
        return tx.coerceIn(-px, px) to ty.coerceIn(-py, py)
    }
}
