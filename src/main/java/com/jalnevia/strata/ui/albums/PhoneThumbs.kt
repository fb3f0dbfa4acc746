package com.jalnevia.strata.ui.albums

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.LruCache
import android.util.Size
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Thumbnails of the phone's own photos and videos, as the system makes them, kept in memory by uri. */
class PhoneThumbs(context: Context) {
    private val app = context.applicationContext
    private val memory = object : LruCache<String, Bitmap>(MEMORY_BYTES) {
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount
    }

    fun cached(uri: String): Bitmap? = memory.get(uri)

    /** The thumbnail of [media]; null when the system has none for it. */
    suspend fun load(media: PhoneMedia): Bitmap? = memory.get(media.uri) ?: withContext(Dispatchers.IO) {
        val resolver = app.contentResolver
        runCatching {
            when {
                Build.VERSION.SDK_INT >= 29 -> resolver.loadThumbnail(Uri.parse(media.uri), Size(EDGE, EDGE), null)
                media.isVideo -> MediaStore.Video.Thumbnails.getThumbnail(resolver, media.id, MediaStore.Video.Thumbnails.MINI_KIND, null)
                else -> MediaStore.Images.Thumbnails.getThumbnail(resolver, media.id, MediaStore.Images.Thumbnails.MINI_KIND, null)
            }
        }.getOrNull()?.also { memory.put(media.uri, it) }
    }

    companion object {
        private const val EDGE = 384
        private const val MEMORY_BYTES = 24 * 1024 * 1024
    }
}
