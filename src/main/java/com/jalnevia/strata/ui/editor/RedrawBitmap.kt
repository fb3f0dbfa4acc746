/*
 * Renders the edit state onto the photo, passing the crop flag through.
 */
package com.jalnevia.strata.ui.editor

import android.graphics.Bitmap

internal fun redrawBitmap(photo: Bitmap, state: EditState, crop: Boolean): Bitmap =
    EditorRender.render(photo, state, crop = crop)
