package com.jalnevia.strata.platform

import androidx.window.layout.FoldingFeature
import androidx.window.layout.WindowLayoutInfo

/**
 * Fold posture the UI reacts to: whether the device is in table-top posture,
 * and where the fold lies if so.
 */
data class Posture(
    val tableTop: Boolean,
    val foldTopPx: Int?,
    val foldBottomPx: Int?,
) {
    companion object {
        val FLAT = Posture(tableTop = false, foldTopPx = null, foldBottomPx = null)

        /** A `HALF_OPENED` fold with a `HORIZONTAL` axis is a table-top. */
        fun isTableTop(state: FoldingFeature.State, orientation: FoldingFeature.Orientation): Boolean =
            state == FoldingFeature.State.HALF_OPENED &&
                orientation == FoldingFeature.Orientation.HORIZONTAL

        fun from(info: WindowLayoutInfo): Posture {
            // Only the first folding feature counts; a window with no fold is FLAT.
            val fold = info.displayFeatures.filterIsInstance<FoldingFeature>().firstOrNull()
                ?: return FLAT
            return if (isTableTop(fold.state, fold.orientation)) {
                // The fold's top and bottom edges let the UI place content above and below the
                // hinge.
                Posture(tableTop = true, foldTopPx = fold.bounds.top, foldBottomPx = fold.bounds.bottom)
            } else {
                // A flat fold or a half-open vertical fold is treated the same as no fold.
                FLAT
            }
        }
    }
}
