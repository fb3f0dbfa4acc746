package com.jalnevia.strata.ui.editor

/** A rectangle of whole pixels; [right] and [bottom] are exclusive, one past the last pixel. */
data class PixelRect(val left: Int, val top: Int, val right: Int, val bottom: Int) {
    val width: Int get() = right - left
    val height: Int get() = bottom - top
}
