package com.jalnevia.strata.ui.subject

import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.FileProvider
import com.google.mlkit.common.MlKitException
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Copy-subject actions: find the subject under a tap, cut it out or outline it,
 * and share, copy or save the cut-out as a PNG.
 *
 * Every model or image call runs through [guarded], which turns failures into
 * [SubjectUnavailableException].
 */
class CopySubject(
    context: Context,
    private val finder: SubjectFinder = Subjects.finder,
) {
    private val app = context.applicationContext

    /** Cut the subject under ([x], [y]), in full-resolution bitmap pixels, with a transparent background. */
    suspend fun cut(photo: Bitmap, x: Float, y: Float): Bitmap {
        val (found, _) = locate(photo, x, y)
        // A null from trim, meaning no opaque pixel, becomes the NONE error.
        return guarded {
            withContext(Dispatchers.Default) {
                // Trim to the subject so a selection's bounding box fits the
                // subject itself, not the whole frame.
                trim(found.bitmap)
            }
        } ?: throw none()
    }

    /** The subject under ([x], [y]) as a normalized alpha mask, for outlining. */
    suspend fun mask(photo: Bitmap, x: Float, y: Float): SubjectMask {
        val (found, work) = locate(photo, x, y)
        return guarded {
            withContext(Dispatchers.Default) {
                val patch = found.bitmap
                val count = patch.width * patch.height
                val pixels = IntArray(count)
                patch.getPixels(pixels, 0, patch.width, 0, 0, patch.width, patch.height)
                // Edges are fractions of the work copy's size. For example, box left 250 in a
                // 1000-wide work copy gives 0.25.
                SubjectMask(
                    found.box.left.toFloat() / work.first,
                    found.box.top.toFloat() / work.second,
                    (found.box.left + patch.width).toFloat() / work.first,
                    (found.box.top + patch.height).toFloat() / work.second,
                    patch.width,
                    patch.height,
                    // A pixel belongs to the subject when its alpha is at least 32.
                    BooleanArray(count) { pixels[it] ushr 24 >= 32 },
                )
            }
        }
    }

    /** Shared detection for [cut] and [mask]: the subject the tap picks, plus the work copy's size. */
    private suspend fun locate(
        photo: Bitmap,
        x: Float,
        y: Float,
    ): Pair<FoundSubject, Pair<Int, Int>> {
        val work = guarded {
            withContext(Dispatchers.Default) { SubjectCut.workCopy(photo) }
        }
        // Maps full-resolution tap coordinates onto the work copy. For example, a 4000-wide photo
        // with a 1000-wide work copy gives 0.25, so x = 2000 becomes 500.
        val scale = work.width.toFloat() / photo.width
        val subjects = guarded { finder.find(work) }
        // A negative coordinate is passed on unscaled as -1.
        val picked = SubjectCut.pick(
            subjects.map { it.box },
            if (x < 0f) -1f else x * scale,
            if (y < 0f) -1f else y * scale,
        ) ?: throw none()
        // pick returns an index into the boxes list, which keeps the order of subjects, so the
        // same index selects the subject.
        return subjects[picked] to (work.width to work.height)
    }

    private fun none() = SubjectUnavailableException(
        SubjectUnavailableException.Kind.NONE,
        "No subject found",
    )

    private suspend fun <T> guarded(block: suspend () -> T): T = try {
        block()
    } catch (error: CancellationException) {
        // Rethrow cancellation so a cancelled coroutine is not reported as a failed subject.
        throw error
    } catch (error: SubjectUnavailableException) {
        // Already-mapped errors pass through unchanged, so an inner none() keeps its NONE kind.
        throw error
    } catch (error: MlKitException) {
        // Error code 14 maps to PREPARING; every other ML Kit code is a failure.
        val kind = if (error.errorCode == 14) {
            SubjectUnavailableException.Kind.PREPARING
        } else {
            SubjectUnavailableException.Kind.FAILED
        }
        throw SubjectUnavailableException(
            kind,
            error.message ?: "Copy subject is not available",
        )
    } catch (error: OutOfMemoryError) {
        throw SubjectUnavailableException(
            SubjectUnavailableException.Kind.TOO_BIG,
            "Out of memory",
        )
    } catch (error: Throwable) {
        throw SubjectUnavailableException(
            SubjectUnavailableException.Kind.FAILED,
            error.message ?: error.javaClass.simpleName,
        )
    }

    /**
     * Crop [bitmap] to its opaque bounds. Null means nothing opaque remains.
     */
    internal fun trim(bitmap: Bitmap): Bitmap? {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val bounds = SubjectCut.opaqueBounds(pixels, bitmap.width, bitmap.height) ?: return null
        return Bitmap.createBitmap(bitmap, bounds.left, bounds.top, bounds.width, bounds.height)
    }

    /**
     * A transparent PNG of [subject] in the preview cache, shared through the
     * app's FileProvider. Cached files older than a day are deleted each time a
     * new one is written.
     */
    suspend fun png(subject: Bitmap, name: String): Uri = withContext(Dispatchers.IO) {
        val dir = File(app.cacheDir, "strata_preview/stickers").apply { mkdirs() }
        // Stale files are pruned before each write. The age limit is 24 × 60 × 60 × 1000 =
        // 86,400,000 ms.
        dir.listFiles()
            .orEmpty()
            .filter { System.currentTimeMillis() - it.lastModified() > 24 * 60 * 60 * 1000 }
            .forEach { it.delete() }
        // The same name maps to the same file, so a later share overwrites an earlier one.
        val file = File(dir, "${SubjectCut.fileName(name)}.png")
        file.outputStream().use { subject.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // This authority has to match the FileProvider authority declared for the app, or
        // getUriForFile throws.
        FileProvider.getUriForFile(app, "${app.packageName}.files", file)
    }

    /**
     * Put [uri] on the clipboard as a content URI clip labelled [label].
     */
    @Throws(IOException::class)
    fun copy(uri: Uri, label: String) {
        // A missing clipboard service is reported as an IOException instead of silently doing
        // nothing.
        app.getSystemService(ClipboardManager::class.java)
            ?.setPrimaryClip(ClipData.newUri(app.contentResolver, label, uri))
            ?: throw IOException("No clipboard")
    }

    /**
     * Save [subject] as a PNG under Pictures/[STICKERS_FOLDER]. Returns the
     * saved image's URI.
     */
    suspend fun saveSticker(subject: Bitmap, name: String): Uri = withContext(Dispatchers.IO) {
        val resolver = app.contentResolver
        val values = ContentValues().apply {
            put(
                MediaStore.Images.Media.DISPLAY_NAME,
                "${SubjectCut.fileName(name)}.png",
            )
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            // RELATIVE_PATH and IS_PENDING exist only from Android Q, so older versions get no
            // folder here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(
                    MediaStore.Images.Media.RELATIVE_PATH,
                    "${Environment.DIRECTORY_PICTURES}/$STICKERS_FOLDER",
                )
                // The pending flag keeps the entry hidden from other apps until the PNG is fully
                // written.
                put(MediaStore.Images.Media.IS_PENDING, 1)
            }
        }
        val collection = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        } else {
            @Suppress("DEPRECATION")
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        }
        val uri = resolver.insert(collection, values)
            ?: throw IOException("Could not save the sticker")
        try {
            val stream = resolver.openOutputStream(uri)
                ?: throw IOException("Could not save the sticker")
            stream.use { subject.compress(Bitmap.CompressFormat.PNG, 100, it) }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.clear()
                // Clearing the pending flag publishes the finished image.
                values.put(MediaStore.Images.Media.IS_PENDING, 0)
                resolver.update(uri, values, null, null)
            }
            uri
        } catch (error: Exception) {
            // Remove the half-written entry before reporting the failure.
            runCatching { resolver.delete(uri, null, null) }
            // Callers see only IOException from this block, with other errors wrapped as its
            // cause.
            throw if (error is IOException) {
                error
            } else {
                IOException(error.message ?: "Could not save the sticker", error)
            }
        }
    }

    companion object {
        const val STICKERS_FOLDER = "Strata Stickers"
    }
}
