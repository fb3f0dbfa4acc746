package com.jalnevia.strata.ui.viewer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import com.jalnevia.strata.backup.BackupConfigStore
import com.jalnevia.strata.data.PhotoSource
import com.jalnevia.strata.data.StrataRepository
import com.jalnevia.strata.data.TimelineItem
import com.jalnevia.strata.ui.photos.PhotoSources
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

/**
 * File pipeline for one photo, shared by the thumbnail grid and the detail viewer:
 * resolve the storage source to read from → fetch it into the LRU `strata_preview/photos` cache →
 * decode it to an upright, subsampled [Bitmap] (API 28+: [ImageDecoder]; older: the
 * [BitmapFactory.Options.inSampleSize] pair, with EXIF rotation applied).
 */
class PhotoFiles(context: Context) {
    /**
     * The application context keeps this object from holding an Activity alive.
     */
    private val app = context.applicationContext
    private val repository by lazy { StrataRepository(app) }

    // ─── source + cache ─────────────────────────────────────────────────────────────────────────

    /**
     * The blob to read for [item]: the [PhotoSources.choose]n replica (this device's own backup
     * preferred via its device id), or a thrown [IOException] carrying [notFound] when there is none.
     */
    suspend fun source(item: TimelineItem, notFound: String): PhotoSource =
        withContext(Dispatchers.IO) {
            // The item's replicas as listed by the index; a missing item is reported as not found.
            val sources = repository.v13().photoItem(item.id)?.sources
                ?: throw IOException(notFound)
            // A failed device-id lookup is treated as no id, so the choice falls back to no
            // own-device preference instead of failing.
            val deviceId = runCatching { BackupConfigStore(app).deviceId() }.getOrNull()
            PhotoSources.choose(sources, deviceId) ?: throw IOException(notFound)
        }

    /** The cached file for this item+path when it exists and still matches the size, else null. */
    fun cached(item: TimelineItem, source: PhotoSource): File? {
        val file = File(dir(), PhotoSources.cacheName(item.id, source.path))
        // A size of zero or less counts as unknown, so any existing file is accepted. Otherwise
        // the length must match exactly, which rejects truncated downloads.
        val fresh = file.isFile && (item.size <= 0 || file.length() == item.size)
        return file.takeIf { fresh }
    }

    /**
     * Download [item]'s blob into the cache — or, on a fresh cache hit, skip the download and
     * refresh the file's LRU timestamp — then trim the cache to its budget, keeping the returned
     * file. [onBytes] reports download progress (not called on a cache hit).
     */
    suspend fun file(
        item: TimelineItem,
        notFound: String,
        onBytes: (Long) -> Unit = {},
    ): File = withContext(Dispatchers.IO) {
        // The replica is resolved even on a cache hit, so a cached file still throws notFound once
        // the index lists no usable source.
        val source = source(item, notFound)
        val file = File(dir(), PhotoSources.cacheName(item.id, source.path))
        if (cached(item, source) != null) {
            file.setLastModified(System.currentTimeMillis()) // LRU touch
        } else {
            repository.v13().downloadBackupFile(source, file, onBytes)
        }
        // The file just used is passed to trim so it is never evicted before the caller reads it.
        PhotoSources.trim(dir(), CACHE_BUDGET_BYTES, file)
        file
    }

    /**
     * The [ViewerItem.Drive] counterpart of [file]: downloads the Drive file into its own private
     * `strata_preview/drive` cache subtree, keyed by the Drive file's own identity. The same
     * trim-before-use discipline as [file] applies.
     */
    suspend fun driveFile(item: ViewerItem.Drive): File = withContext(Dispatchers.IO) {
        val dir = File(app.cacheDir, "strata_preview/drive").apply { mkdirs() }
        // The owner identifies which connected drive this file came from — the same path on two
        // drives is two files.
        val key = "${item.owner.orEmpty()}:${item.path}:${item.modifiedMs ?: 0L}"
        // The key includes modifiedMs, with 0 when absent, so a changed Drive file gets a new
        // cache name and the stale copy ages out through trim.
        val file = File(dir, PhotoSources.cacheName(key, item.name))
        val fresh = file.isFile && (item.size <= 0 || file.length() == item.size)
        if (fresh) {
            file.setLastModified(System.currentTimeMillis()) // LRU touch
        } else {
            // Fetch the exact path from the owning drive.
            repository.downloadTo(item.path, item.owner, file)
        }
        // This directory is trimmed separately from the photos one, so the two caches together may
        // hold twice the budget, 536,870,912 bytes each.
        PhotoSources.trim(dir, CACHE_BUDGET_BYTES, file)
        file
    }

    // Base URL of the current session, or null when there is none.
    fun baseUrl(): String? = repository.currentSession()?.baseUrl

    // Authenticated HTTP client of the repository.
    fun httpClient(): OkHttpClient = repository.authedHttpClient()

    /**
     * mkdirs runs on every call, so the directory is recreated if the system has cleared cacheDir.
     */
    private fun dir(): File = File(app.cacheDir, "strata_preview/photos").apply { mkdirs() }

    companion object {
        /** The photo-preview cache budget. */
        private const val CACHE_BUDGET_BYTES = 512L * 1024 * 1024

        // ─── decode ─────────────────────────────────────────────────────────────────────────────

        /**
         * Decode [file] to an upright [Bitmap] subsampled so its longest edge stays ≤ [maxEdge] —
         * memory is bounded by the target size, not the original. Applies the frame's EXIF
         * orientation; null for undecodable input.
         */
        fun decode(file: File, maxEdge: Int): Bitmap? {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return try {
                    // ImageDecoder applies EXIF orientation itself, so this path never calls
                    // upright.
                    ImageDecoder.decodeBitmap(ImageDecoder.createSource(file)) { decoder, info, _ ->
                        val (w, h) = ViewerMath.targetSize(info.size.width, info.size.height, maxEdge)
                        decoder.setTargetSize(w, h)
                        // A software allocation keeps the pixels readable from the CPU, which
                        // hardware bitmaps do not allow.
                        decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                    }
                } catch (_: IOException) {
                    null
                } catch (_: IllegalArgumentException) {
                    null
                }
            }
            // This pass only fills outWidth and outHeight. No pixels are allocated.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.path, bounds)
            val sized = BitmapFactory.Options().apply {
                inSampleSize = ViewerMath.sampleSize(bounds.outWidth, bounds.outHeight, maxEdge)
            }
            val bitmap = BitmapFactory.decodeFile(file.path, sized) ?: return null
            // An unreadable or absent EXIF block leaves the bitmap as decoded.
            val degrees = runCatching { exifDegrees(ExifInterface(file.path)) }.getOrDefault(0f)
            return upright(bitmap, degrees)
        }

        /**
         * [decode] for a `content://` URI, subsampled to [maxEdge]. Below API 28 the stream is
         * reopened for the bounds pass, the decode and the EXIF read.
         */
        fun decode(context: Context, uri: Uri, maxEdge: Int): Bitmap? {
            val resolver = context.contentResolver
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return try {
                    ImageDecoder.decodeBitmap(ImageDecoder.createSource(resolver, uri)) { decoder, info, _ ->
                        val (w, h) = ViewerMath.targetSize(info.size.width, info.size.height, maxEdge)
                        decoder.setTargetSize(w, h)
                        decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                    }
                } catch (_: IOException) {
                    null
                } catch (_: IllegalArgumentException) {
                    null
                }
            }
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // Each pass opens its own stream, because a decode consumes it.
            resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
            val sized = BitmapFactory.Options().apply {
                inSampleSize = ViewerMath.sampleSize(bounds.outWidth, bounds.outHeight, maxEdge)
            }
            val bitmap = resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, sized) }
                ?: return null
            val degrees = runCatching {
                resolver.openInputStream(uri)?.use { ExifInterface(it).let(::exifDegrees) } ?: 0f
            }.getOrDefault(0f)
            return upright(bitmap, degrees)
        }

        /** The display rotation (degrees) an EXIF [exif] tag asks for; 0 for the unrotated majority. */
        private fun exifDegrees(exif: ExifInterface): Float = when (
            exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        ) {
            // Only the three pure rotations map to an angle. Every other value, including the
            // mirrored ones, yields 0.
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> 0f
        }

        /** [bitmap] rotated upright by [degrees]; the input is returned untouched when already upright. */
        private fun upright(bitmap: Bitmap, degrees: Float): Bitmap {
            if (degrees == 0f) return bitmap
            val w = bitmap.width
            val h = bitmap.height
            val m = Matrix().apply { postRotate(degrees) }
            // createBitmap can return the same instance when the transform changes nothing.
            val rotated = Bitmap.createBitmap(bitmap, 0, 0, w, h, m, true)
            // The identity check keeps the returned bitmap from being recycled. Only the
            // superseded copy is freed.
            if (rotated !== bitmap) bitmap.recycle()
            return rotated
        }
    }
}
