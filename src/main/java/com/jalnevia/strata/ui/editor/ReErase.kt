package com.jalnevia.strata.ui.editor

import android.graphics.Bitmap

/** Applies the erase strokes to the photo, keeping the photo as it is if that fails. */
internal fun reErase(photo: Bitmap, strokes: List<EraseStroke>): Bitmap = runCatching {
    // On failure the same photo object is returned, not a copy.
    EditorRender.erase(photo, strokes)
}.getOrDefault(photo)
