package com.jalnevia.strata.ui.viewer

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import kotlinx.coroutines.CoroutineScope

// Decodes a phone photo from its media URI through PhotoFiles at the given edge size.
internal class DecodeUriLambda(
    private val context: Context,
    private val item: ViewerItem,
    private val edge: Int
) : suspend (CoroutineScope) -> Bitmap? {
    override suspend fun invoke(scope: CoroutineScope): Bitmap? {
        // The cast throws ClassCastException for any item other than ViewerItem.Phone, so only
        // phone items may be passed.
        val uri = Uri.parse((item as ViewerItem.Phone).media.uri)
        return PhotoFiles.decode(context, uri, edge)
    }
}
