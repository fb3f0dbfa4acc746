/*
 * Erases one stroke from the photo, giving null if erasing throws.
 */
package com.jalnevia.strata.ui.editor

import android.graphics.Bitmap

internal fun fillResult(photo: Bitmap, stroke: EraseStroke): Bitmap? = runCatching {
    EditorRender.erase(photo, listOf(stroke))
}.getOrNull()
