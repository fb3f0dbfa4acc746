package com.jalnevia.strata.ui.editor

/**
 * Everything the editor can change. The corrections (adjust, filter) are stored as sliders and
 * applied during render, so each one can be reverted. Crop, rotation and flip are applied in
 * order from the original.
 */
data class EditState(
    val quarterTurns: Int = 0,
    val flipped: Boolean = false,
    val straighten: Float = 0f,        // degrees
    val crop: CropRect = CropRect(),   // normalised to the rotated frame
    val aspect: Aspect = Aspect.FREE,
    val adjust: Adjustments = Adjustments(),
    val filter: Filter = Filter.NONE,
    val erased: List<EraseStroke> = emptyList(),
) {
    /** True when nothing has been edited; the aspect choice alone does not count as an edit. */
    val isIdentity: Boolean
        get() = this == EditState() || copy(aspect = Aspect.FREE) == EditState()

    /**
     * The corrections and the filter combined, as applied by both the preview and the export.
     */
    val totalAdjust: Adjustments get() = adjust + filter.adjust

    /** A quarter turn clockwise. The crop is reset. */
    fun rotatedClockwise(): EditState =
        copy(quarterTurns = (quarterTurns + 1) % 4, crop = CropRect())

    /**
     * Mirror along the horizontal. A crop already set is mirrored with it, so it keeps covering
     * the same part of the picture.
     */
    fun flippedOver(): EditState = copy(
        flipped = !flipped,
        crop = CropRect(1f - crop.right, crop.top, 1f - crop.left, crop.bottom),
    )
}
