/*
 * Decodes the source at the given edge, giving null on any exception.
 */
package com.jalnevia.strata.ui.editor

import android.graphics.Bitmap

internal fun EditorViewModel.loadBitmap(source: EditorViewModel.Source, edge: Int): Bitmap? = runCatching {
    decode(source, edge)
}.getOrNull()
