package com.jalnevia.strata.ui.editor

/** One erased object as it stands: where it is, and its shape. */
class EraseArea(
    val left: Float, val top: Float, val right: Float, val bottom: Float,
    val cols: Int, val rows: Int, val bits: BooleanArray,
) {
    /**
     * Bits form a cols x rows grid: 4 cols, 3 rows need 12.
     */
    init { require(cols > 0 && rows > 0 && bits.size == cols * rows) { "an outline needs cols x rows bits" } }
}
