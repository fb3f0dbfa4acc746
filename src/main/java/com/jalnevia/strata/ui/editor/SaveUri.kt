/*
 * Decodes the source at edge 4096, throwing IOException on null, applies any erase strokes,
 * renders the edit state, then writes the result and returns its Uri.
 */
package com.jalnevia.strata.ui.editor

import android.net.Uri
import java.io.IOException

internal fun EditorViewModel.saveUri(source: EditorViewModel.Source, state: EditState): Uri {
    val full = decode(source, 4096) ?: throw IOException("cannot_open")
    val erased = if (state.erased.isEmpty()) full else EditorRender.erase(full, state.erased)
    val result = EditorRender.render(erased, state)
    return write(result, source)
}
