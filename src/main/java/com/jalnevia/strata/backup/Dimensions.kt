package com.jalnevia.strata.backup

/** A picture's size in pixels. */
data class Dimensions(val width: Int, val height: Int) {
    val longSide: Int get() = maxOf(width, height)
}
