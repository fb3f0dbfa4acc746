package com.jalnevia.strata.ui.editor

/**
 * A crop window in **normalized** coordinates (0f..1f) of the source image.
 */
data class CropRect(
    val left: Float = 0f,
    val top: Float = 0f,
    val right: Float = 1f,
    val bottom: Float = 1f,
) {
    val width get() = right - left
    val height get() = bottom - top
    /**
     * Values past the bounds also count as full.
     */
    val isFull get() = left <= 0f && top <= 0f && right >= 1f && bottom >= 1f
}
