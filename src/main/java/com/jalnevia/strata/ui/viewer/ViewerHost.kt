package com.jalnevia.strata.ui.viewer

import android.graphics.Bitmap
import androidx.lifecycle.LiveData

interface ViewerHost {
    val viewerItems: LiveData<List<ViewerItem>>

    fun showDetails(item: ViewerItem)

    /**
     * Unlike thumb, this does not suspend, and it may return null.
     */
    fun cachedThumb(item: ViewerItem): Bitmap?

    suspend fun thumb(item: ViewerItem): Bitmap?

    // Reports the viewer's current position; ignored by default.
    fun viewerReached(position: Int, count: Int) {}

    // Called when the viewer is closed.
    fun onViewerClosed(key: String?)
}
