package com.jalnevia.strata.ui.photos

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import com.jalnevia.strata.ui.viewer.ViewerMath
import java.io.File
import java.util.Collections
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Grid thumbnails of the backed-up photos: memory first, then the account's [ThumbDiskCache]
 * (the one provider/GalleryRoot reads too), then [fetch] from the server, whose bytes go to disk.
 * An id that gave nothing is not asked again until [retryMissing].
 */
class ThumbLoader(
    context: Context,
    accountKey: String,
    private val fetch: suspend (id: String) -> ByteArray?,
) {
    private val disk = ThumbDiskCache(File(context.applicationContext.cacheDir, "strata_photos/$accountKey/thumbs"))
    private val memory = object : LruCache<String, Bitmap>(MEMORY_BYTES) {
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount
    }
    private val missing = Collections.synchronizedSet(HashSet<String>())

    /** The thumb already decoded in memory, or null. */
    fun cached(id: String): Bitmap? = memory.get(id)

    /** The thumb for [id] from memory, disk or the server; null when there is none. */
    suspend fun load(id: String): Bitmap? {
        memory.get(id)?.let { return it }
        if (id in missing) return null
        return withContext(Dispatchers.IO) {
            val bitmap = try {
                val bytes = disk.get(id) ?: fetch(id)?.also { disk.put(id, it) }
                bytes?.let { decode(it) }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                null
            }
            if (bitmap == null) missing += id else memory.put(id, bitmap)
            bitmap
        }
    }

    /** Forgets the ids that gave no thumb, so the next [load] asks again. */
    fun retryMissing() = missing.clear()

    private fun decode(bytes: ByteArray): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        val options = BitmapFactory.Options().apply {
            inSampleSize = ViewerMath.sampleSize(bounds.outWidth, bounds.outHeight, EDGE)
        }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
    }

    companion object {
        /** Longest side a grid thumb is decoded to. */
        private const val EDGE = 512
        private const val MEMORY_BYTES = 32 * 1024 * 1024
    }
}
