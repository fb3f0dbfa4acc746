package com.jalnevia.strata.backup.sets

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.MediaMetadataRetriever
import android.os.Build
import android.util.Size
import com.jalnevia.strata.backup.JpegBudget
import com.jalnevia.strata.backup.MediaThumbnail
import com.jalnevia.strata.backup.ThumbnailSizing
import com.jalnevia.strata.backup.ThumbnailSpec
import java.io.ByteArrayOutputStream

/**
 * Makes the small JPEG that goes with a photo or video: decoded at a reduced sample size, turned
 * upright, then encoded within [ThumbnailSpec.MAX_BYTES] by [JpegBudget].
 */
class MediaThumbnails(private val context: Context) {

    fun make(item: MediaItem): MediaThumbnail? {
        val bitmap = (if (item.collection == PhotosSource.COLLECTION_VIDEO) videoFrame(item) else picture(item)) ?: return null
        return try {
            val upright = if (item.orientation % 360 != 0) {
                Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, Matrix().apply { postRotate(item.orientation.toFloat()) }, true)
            } else {
                bitmap
            }
            val encoded = JpegBudget.encode(upright.width, upright.height, ThumbnailSpec.MAX_BYTES) { target, quality ->
                val scaled = Bitmap.createScaledBitmap(upright, target.width, target.height, true)
                ByteArrayOutputStream().use { out ->
                    if (scaled.compress(Bitmap.CompressFormat.JPEG, quality, out)) out.toByteArray() else null
                }
            }
            MediaThumbnail(encoded?.bytes, item.width, item.height, item.durationMs)
        } finally {
            bitmap.recycle()
        }
    }

    private fun picture(item: MediaItem): Bitmap? {
        val resolver = context.contentResolver
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // A bounds-only decode returns no bitmap; it fills in bounds.
        resolver.openInputStream(item.uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        val options = BitmapFactory.Options().apply {
            inSampleSize = ThumbnailSizing.sampleSize(bounds.outWidth, bounds.outHeight)
        }
        return resolver.openInputStream(item.uri)?.use { BitmapFactory.decodeStream(it, null, options) }
    }

    private fun videoFrame(item: MediaItem): Bitmap? {
        if (Build.VERSION.SDK_INT >= 29) {
            val edge = ThumbnailSpec.MAX_EDGE
            return runCatching { context.contentResolver.loadThumbnail(item.uri, Size(edge, edge), null) }.getOrNull()
        }
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(context, item.uri)
            retriever.frameAtTime
        } catch (_: RuntimeException) {
            null
        } finally {
            retriever.release()
        }
    }
}
