package com.jalnevia.strata.ui.viewer

import android.graphics.Bitmap
import kotlinx.coroutines.CoroutineScope
import java.io.File

// Decodes a photo file through PhotoFiles at the given edge size.
internal class DecodeFileLambdaAlt(private val file: File, private val edge: Int) :
    suspend (CoroutineScope) -> Bitmap? {
    /**
     * This is the same decode as DecodeFileLambda, and the scope argument is unused here too.
     */
    override suspend fun invoke(scope: CoroutineScope) = PhotoFiles.decode(file, edge)
}
