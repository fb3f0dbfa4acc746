package com.jalnevia.strata.ui.viewer

import android.graphics.Bitmap
import kotlinx.coroutines.CoroutineScope
import java.io.File

// Decodes a photo file through PhotoFiles at the given edge size.
internal class DecodeFileLambda(private val file: File, private val edge: Int) :
    suspend (CoroutineScope) -> Bitmap? {
    /**
     * The scope argument is unused. The result depends only on file and edge.
     */
    override suspend fun invoke(scope: CoroutineScope) = PhotoFiles.decode(file, edge)
}
