package com.jalnevia.strata.ui.editor

/**
 * A sub-mask softened to whole-bitmap coordinates: cover over a window, feather folded in.
 *
 * The feather ramp is baked once here, so a weight is a lookup.
 */
class Softened(
    val mask: BooleanArray,
    /** The rect the cover spans, in bitmap coordinates. */
    val box: PixelRect,
    /** Per-pixel strength across [box] — the softened cover. */
    val alpha: ByteArray,
) {
    /** Cover at the point ([x], [y]): zero outside [box], otherwise the stored strength scaled to 0..1. */
    fun weight(x: Int, y: Int): Float {
        // Right and bottom edges are exclusive.
        if (x < box.left || y < box.top || x >= box.right || y >= box.bottom) return 0f
        // Row-major within the box; the mask keeps bytes unsigned, so a stored -1 reads as 255,
        // which is full weight.
        return (alpha[(y - box.top) * box.width + x - box.left].toInt() and 0xFF) / 255f
    }
}
