/*
 * Serves a Photos root to the system document picker through DocumentsContract: a root row, month
 * folders, each month's photo and video items, their file contents and their thumbnails. The root
 * row is added only once server features are known and include the timeline; until then addRoot
 * starts a probe and adds nothing. Listings go through load, which holds per-account caches of
 * months and of items. It blocks briefly on a first fetch, refreshes stale entries in the
 * background and notifies the children URI that queryChildren registers on its cursor.
 * queryDocument, documentType and open resolve items through findItem, which reads the items cache
 * and otherwise fetches the whole month while blocking the caller. Network IOExceptions surface as
 * FileNotFoundException.
 */
package com.jalnevia.strata.provider

import android.content.Context
import android.content.res.AssetFileDescriptor
import android.database.Cursor
import android.database.MatrixCursor
import android.os.Bundle
import android.os.CancellationSignal
import android.os.OperationCanceledException
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.webkit.MimeTypeMap

import com.jalnevia.strata.R
import com.jalnevia.strata.backup.BackupConfigStore
import com.jalnevia.strata.data.ServerFeaturesCache
import com.jalnevia.strata.data.TimelineItem
import com.jalnevia.strata.data.TimelineMonth
import com.jalnevia.strata.ui.photos.PhotoSources
import com.jalnevia.strata.ui.photos.ThumbDiskCache

import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/**
 * The **Photos** root — the server's Timeline surfaced as month folders and,
 * underneath them, this account's photos and videos.
 *
 * Listings are cached in memory per account; opened files are private preview
 * copies in the app's cache directory.
 */
class GalleryRoot(
    private val context: Context,
    private val scope: CoroutineScope,
    private val launchOnce: (key: String, work: suspend () -> Unit) -> Unit,
) {

    /** A cached listing: the value, when it was loaded, and the last load error, if any. */
    private data class Cached<T>(val value: T, val loadedAt: Long, val error: String? = null)

    /**
     * Month listings keyed by drive.accountKey alone.
     */
    private val months = ConcurrentHashMap<String, Cached<List<TimelineMonth>>>()
    /**
     * Item listings keyed by "accountKey|month", so two accounts never share a month's entry.
     */
    private val items = ConcurrentHashMap<String, Cached<List<TimelineItem>>>()

    /**
     * A new GalleryCatalog is built on every call; all listing state lives in the two maps above.
     */
    private fun catalog(drive: DriveAccess) = GalleryCatalog(drive.repository.v13())

    /**
     * Root entry — added only when the server supports the timeline. While the
     * server features are still unknown, probes them once (launchOnce keeps a
     * second caller off an in-flight probe) and notifies the roots URI.
     */
    fun addRoot(cursor: MatrixCursor, drive: DriveAccess) {
        /**
         * A null result means features have not been loaded yet, not that the timeline is
         * unsupported.
         */
        val features = ServerFeaturesCache.last()
        if (features == null) {
            launchOnce(FEATURES_JOB) {
                try {
                    // The result is not read here; the probe only has to complete.
                    drive.repository.serverFeatures()
                } catch (_: IOException) {
                    // On a network failure the roots URI is not notified, so no re-query happens.
                    return@launchOnce
                }
                // Notifying the roots URI makes the roots be queried again, which runs this method
                // once more.
                try {
                    context.contentResolver.notifyChange(
                        DocumentsContract.buildRootsUri("com.jalnevia.strata.documents"),
                        null,
                    )
                } catch (_: IOException) {
                    // ignore
                }
            }
            // No row is added on this pass, even if the probe finishes quickly.
            return
        }
        if (!features.timeline) return
        cursor.newRow().apply {
            add(DocumentsContract.Root.COLUMN_ROOT_ID, "strata_gallery")
            add(DocumentsContract.Root.COLUMN_DOCUMENT_ID, "g:root")
            add(DocumentsContract.Root.COLUMN_TITLE, context.getString(R.string.gl_provider_root))
            add(DocumentsContract.Root.COLUMN_SUMMARY, context.getString(R.string.gl_provider_root_summary))
            // Tells the system it may ask whether a document lies under this root.
            add(DocumentsContract.Root.COLUMN_FLAGS, DocumentsContract.Root.FLAG_SUPPORTS_IS_CHILD)
            add(DocumentsContract.Root.COLUMN_ICON, R.mipmap.ic_launcher_gallery)
            // Root MIME types are a newline-separated list; only images and videos are offered.
            add(DocumentsContract.Root.COLUMN_MIME_TYPES, "image/*\nvideo/*")
            add(DocumentsContract.Root.COLUMN_AVAILABLE_BYTES, null)
        }
    }

    /** `queryDocument`: the root itself, a `YYYY-MM` folder, or a file. */
    fun queryDocument(documentId: String, projection: Array<String>, drive: DriveAccess): Cursor {
        val cursor = MatrixCursor(projection)
        when (val ref = GalleryIds.parse(documentId)) {
            GalleryIds.Ref.Root -> addFolder(cursor, "g:root", context.getString(R.string.gl_provider_root), null, null)
            is GalleryIds.Ref.Month -> {
                // Reads only the cache. If months have not been listed yet, the count is null and
                // the folder gets no summary.
                val month = monthsNow(drive)?.firstOrNull { it.month == ref.month }
                addMonth(cursor, ref.month, month?.count)
            }
            is GalleryIds.Ref.Item -> addItem(cursor, ref.month, findItem(drive, ref))
        }
        return cursor
    }

    /** `queryChildren`: the root's months, or a month's items, from the cached listings. */
    fun queryChildren(parentId: String, projection: Array<String>, drive: DriveAccess): Cursor {
        val cursor = MatrixCursor(projection)
        // This is the same URI that load notifies after a background fetch, so the picker
        // re-queries when data lands.
        cursor.setNotificationUri(
            context.contentResolver,
            DocumentsContract.buildChildDocumentsUri("com.jalnevia.strata.documents", parentId),
        )

        var loading = false
        var error: String? = null
        when (val ref = GalleryIds.parse(parentId)) {
            GalleryIds.Ref.Root -> {
                // The months listing for the account is cached under the account key alone.
                val (cached, isLoading) = load(months, drive.accountKey, parentId) {
                    catalog(drive).months().orEmpty()
                }
                loading = isLoading
                error = cached?.error
                cached?.value?.forEach { addMonth(cursor, it.month, it.count) }
            }
            is GalleryIds.Ref.Month -> {
                // The cache key must match the one findItem builds, so both share entries.
                val key = "${drive.accountKey}|${ref.month}"
                val month = ref.month
                val (cached, isLoading) = load(items, key, parentId) {
                    catalog(drive).items(month).orEmpty()
                }
                loading = isLoading
                error = cached?.error
                cached?.value?.forEach { addItem(cursor, month, it) }
            }
            is GalleryIds.Ref.Item -> throw FileNotFoundException("$parentId is not a folder")
        }
        // EXTRA_LOADING makes the picker show progress and wait for the notification. EXTRA_ERROR
        // shows the last load failure next to whatever cached rows were returned.
        cursor.extras = Bundle().apply {
            if (loading) putBoolean(DocumentsContract.EXTRA_LOADING, true)
            if (error != null) putString(DocumentsContract.EXTRA_ERROR, error)
        }
        return cursor
    }

    /**
     * The standard fetch-or-refresh policy for a listing.
     *
     * - First load: fetch synchronously, up to [FIRST_LOAD_WAIT_MS]; past that,
     *   return nothing with the `loading` flag and notify the listing URI once
     *   the fetch lands.
     * - Stale cache: serve it at once with the `loading` flag and fetch in the
     *   background, notifying the listing URI when the fresh copy lands.
     * - Fresh cache: serve it with no work.
     *
     * A failed load keeps its previous value and carries the error forward.
     */
    private fun <T> load(
        cache: ConcurrentHashMap<String, Cached<List<T>>>,
        key: String,
        parentId: String,
        fetch: suspend () -> List<T>,
    ): Pair<Cached<List<T>>?, Boolean> {
        // Staleness is measured against loadedAt, which fetchInto also sets on failure. A failed
        // load therefore counts as fresh for the next five minutes and is not retried before then.
        val now = System.currentTimeMillis()
        val existing = cache[key]
        val uri = DocumentsContract.buildChildDocumentsUri("com.jalnevia.strata.documents", parentId)

        if (existing == null) {
            // The fetch runs in scope rather than inside runBlocking, so it survives the timeout
            // below and keeps filling the cache.
            val pending = scope.async { fetchInto(cache, key, fetch) }
            return try {
                // withTimeout cancels only the wait, not pending. With an 8,000 ms cap, a fetch
                // that takes 12,000 ms returns an empty loading cursor at 8,000 ms and fills the
                // cache at 12,000 ms.
                runBlocking { withTimeout(FIRST_LOAD_WAIT_MS) { pending.await() } }
                // fetchInto stores an entry on success and on IOException, so this is normally
                // non-null.
                cache[key] to false
            } catch (_: TimeoutCancellationException) {
                // Awaits the same pending fetch instead of starting a second one, then notifies
                // the listing URI.
                launchOnce("gallery|$key") {
                    pending.await()
                    context.contentResolver.notifyChange(uri, null)
                }
                // A null listing with loading true: queryChildren adds no rows and sets only
                // EXTRA_LOADING.
                null to true
            }
        }
        // Worked example: with a TTL of 300,000 ms, an entry loaded 301,000 ms ago is stale and
        // triggers a refresh; one loaded 299,000 ms ago is served as is.
        if (now - existing.loadedAt > LISTING_TTL_MS) {
            // This uses the same launchOnce key as the first-load follow-up for this listing.
            launchOnce("gallery|$key") {
                fetchInto(cache, key, fetch)
                context.contentResolver.notifyChange(uri, null)
            }
            // The stale copy is returned immediately; the refreshed copy is shown only after the
            // notification.
            return existing to true
        }
        return existing to false
    }

    /**
     * Writes a fresh entry on success. On IOException it keeps the previous list, or an empty one,
     * and stamps the current time with the error message. Other exceptions propagate and leave the
     * entry unchanged.
     */
    private suspend fun <T> fetchInto(
        cache: ConcurrentHashMap<String, Cached<List<T>>>,
        key: String,
        fetch: suspend () -> List<T>,
    ) {
        try {
            cache[key] = Cached(fetch(), System.currentTimeMillis())
        } catch (e: IOException) {
            cache[key] = Cached(
                cache[key]?.value.orEmpty(),
                System.currentTimeMillis(),
                e.message ?: "Network problem",
            )
        }
    }

    private fun monthsNow(drive: DriveAccess): List<TimelineMonth>? = months[drive.accountKey]?.value

    /**
     * Throws FileNotFoundException both on network failure and when the id is absent from its
     * month.
     */
    private fun findItem(drive: DriveAccess, ref: GalleryIds.Ref.Item): TimelineItem {
        val key = "${drive.accountKey}|${ref.month}"
        // Looks only inside the month named by the document id, using the same key format as
        // queryChildren.
        val cached = items[key]?.value?.firstOrNull { it.id == ref.id }
        if (cached != null) return cached
        val month = try {
            // Blocks the calling thread on the full month listing, with no timeout.
            runBlocking { catalog(drive).items(ref.month) }.orEmpty()
        } catch (e: IOException) {
            throw FileNotFoundException(e.message ?: "Network problem").apply { initCause(e) }
        }
        // Replaces any cached entry for the month with a fresh timestamp and no error, which
        // resets its TTL.
        items[key] = Cached(month, System.currentTimeMillis())
        return month.firstOrNull { it.id == ref.id }
            ?: throw FileNotFoundException(context.getString(R.string.gl_provider_not_found))
    }

    /** Items answer with their MIME type, everything else is a directory. */
    fun documentType(documentId: String, drive: DriveAccess): String =
        when (val ref = GalleryIds.parse(documentId)) {
            is GalleryIds.Ref.Item -> mimeOf(findItem(drive, ref))
            else -> DocumentsContract.Document.MIME_TYPE_DIR
        }

    /** The private preview copy — read-only, cached, downloaded on first open. */
    fun open(documentId: String, mode: String, drive: DriveAccess, signal: CancellationSignal?): ParcelFileDescriptor {
        // MODE_WRITE_ONLY is a bit that is also set in the read-write modes, so "w", "rw" and "wt"
        // are all rejected.
        if (ParcelFileDescriptor.parseMode(mode) and ParcelFileDescriptor.MODE_WRITE_ONLY != 0) {
            throw FileNotFoundException(context.getString(R.string.gl_provider_read_only))
        }
        // Only item ids can be opened; the root and months parse to other refs.
        val item = (GalleryIds.parse(documentId) as? GalleryIds.Ref.Item)
            ?: throw FileNotFoundException("$documentId is a folder")
        val found = findItem(drive, item)

        // The download runs in scope so that the cancel listener can stop it through job.
        val job = scope.async {
            val client = drive.repository.v13()
            val detail = client.photoItem(found.id)
                ?: throw FileNotFoundException(context.getString(R.string.gl_provider_not_found))
            // Any failure reading the device id just passes null to PhotoSources.choose.
            val deviceId = runCatching { BackupConfigStore(context).deviceId() }.getOrNull()
            val source = PhotoSources.choose(detail.sources, deviceId)
                ?: throw FileNotFoundException(context.getString(R.string.gl_provider_not_found))

            val dir = File(context.cacheDir, OPENED_DIR).also { it.mkdirs() }
            val cached = File(dir, PhotoSources.cacheName(found.id, source.path))
            // The copy is downloaded again when it is missing, when the listed size is unknown (0
            // or less), or when the lengths differ. For example, a listed size of 2,048,000 with a
            // 1,000,000-byte copy downloads again.
            if (!cached.isFile || found.size <= 0 || cached.length() != found.size) {
                client.downloadBackupFile(source, cached)
            } else {
                // A reused copy gets the current time as its modification time.
                cached.setLastModified(System.currentTimeMillis())
            }
            // Trims the preview directory to PREVIEW_CACHE_CAP_BYTES, passing the file about to be
            // returned.
            PhotoSources.trim(dir, PREVIEW_CACHE_CAP_BYTES, cached)
            cached
        }
        // Cancelling the signal cancels job, so the await below throws CancellationException.
        signal?.setOnCancelListener { job.cancel() }

        // The FileNotFoundException branch must come before the IOException branch, since it is a
        // subclass; its own message is kept unwrapped.
        val file = try {
            runBlocking { job.await() }
        } catch (e: CancellationException) {
            throw OperationCanceledException(e.message)
        } catch (e: FileNotFoundException) {
            throw e
        } catch (e: IOException) {
            throw FileNotFoundException(e.message ?: "Network problem").apply { initCause(e) }
        }
        // The client always gets a read-only descriptor on the local copy, never a network stream.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    /** The cached grid thumb, from the shared thumb endpoint and disk cache. */
    fun thumbnail(documentId: String, drive: DriveAccess): AssetFileDescriptor {
        // Thumbnails exist only for items; folders have none.
        val item = (GalleryIds.parse(documentId) as? GalleryIds.Ref.Item)
            ?: throw FileNotFoundException("No thumbnail for $documentId")
        // Thumbnails are stored per account under the app cache directory.
        val cache = ThumbDiskCache(File(context.cacheDir, "strata_photos/${drive.accountKey}/thumbs"))
        // The thumb endpoint is called only on a cache miss; a null body means the server has no
        // thumb.
        if (cache.get(item.id) == null) {
            val bytes = try {
                runBlocking { drive.repository.v13().thumb(item.id) }
            } catch (e: IOException) {
                throw FileNotFoundException(e.message ?: "Network problem").apply { initCause(e) }
            }
                ?: throw FileNotFoundException("No thumbnail for $documentId")
            cache.put(item.id, bytes)
        }
        // Re-checked after put, because the file may still be absent when fetchFor is read.
        val file = cache.fileFor(item.id)
        if (!file.isFile) throw FileNotFoundException("No thumbnail for $documentId")
        // Offset 0 with UNKNOWN_LENGTH hands out the whole file.
        return AssetFileDescriptor(
            ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY),
            0,
            AssetFileDescriptor.UNKNOWN_LENGTH,
        )
    }

    /**
     * Folders prefer the grid view and carry no size.
     */
    private fun addFolder(cursor: MatrixCursor, id: String, name: String, summary: String?, modified: Long?) {
        cursor.newRow().apply {
            add(DocumentsContract.Document.COLUMN_DOCUMENT_ID, id)
            add(DocumentsContract.Document.COLUMN_DISPLAY_NAME, name)
            add(DocumentsContract.Document.COLUMN_MIME_TYPE, DocumentsContract.Document.MIME_TYPE_DIR)
            add(DocumentsContract.Document.COLUMN_FLAGS, DocumentsContract.Document.FLAG_DIR_PREFERS_GRID)
            add(DocumentsContract.Document.COLUMN_SIZE, null)
            add(DocumentsContract.Document.COLUMN_LAST_MODIFIED, modified)
            add(DocumentsContract.Document.COLUMN_SUMMARY, summary)
        }
    }

    /**
     * The month string is shown followed by the standalone month name. Both the timestamp and the
     * name use UTC so that the first instant of a month does not fall into the previous month
     * under a negative offset.
     */
    private fun addMonth(cursor: MatrixCursor, month: String, count: Int?) {
        val timestamp = monthStartMs(month)
        val nice = SimpleDateFormat("LLLL", Locale.getDefault()).apply { timeZone = UTC }.format(timestamp)
        val summary = count?.let {
            context.resources.getQuantityString(R.plurals.gl_provider_month_count, it, it)
        }
        // The document id comes from GalleryIds.forMonth, so queryDocument and queryChildren can
        // parse it back.
        addFolder(cursor, GalleryIds.forMonth(month), "$month $nice", summary, timestamp)
    }

    /**
     * Every item row carries its month in the document id, which lets findItem go straight to the
     * right cache entry.
     */
    private fun addItem(cursor: MatrixCursor, month: String, item: TimelineItem) {
        val inner = cursor.newRow()
        inner.add(DocumentsContract.Document.COLUMN_DOCUMENT_ID, GalleryIds.forItem(month, item.id))
        inner.add(DocumentsContract.Document.COLUMN_DISPLAY_NAME, item.name)
        inner.add(DocumentsContract.Document.COLUMN_MIME_TYPE, mimeOf(item))
        // Thumbnail support is advertised only for items the server marks hasThumb, so the picker
        // requests thumbnails only for those.
        inner.add(
            DocumentsContract.Document.COLUMN_FLAGS,
            if (item.hasThumb) DocumentsContract.Document.FLAG_SUPPORTS_THUMBNAIL else 0,
        )
        inner.add(DocumentsContract.Document.COLUMN_SIZE, item.size)
        inner.add(DocumentsContract.Document.COLUMN_LAST_MODIFIED, item.takenAtMs)
        inner.add(DocumentsContract.Document.COLUMN_SUMMARY, null)
    }

    /** The server's MIME when it sent one that looks like a MIME, else by filename. */
    private fun mimeOf(item: TimelineItem): String {
        // A server value without a '/' is ignored, not trusted.
        item.mime?.takeIf { it.contains('/') }?.let { return it }
        // The extension lookup is supplied from the platform MimeTypeMap.
        return DriveMime.forName(item.name) { ext -> MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) }
    }

    /**
     * Returns 0L when parse yields null.
     */
    private fun monthStartMs(month: String): Long =
        SimpleDateFormat("yyyy-MM", Locale.ROOT).apply { timeZone = UTC }.parse(month)?.time ?: 0L

    companion object {
        /** The private preview copies a client has been handed — self-trimming, see [PhotoSources.trim]. */
        const val OPENED_DIR = "strata_preview/photos"

        /**
         * The launchOnce key for the features probe; it is distinct from the "gallery|" keys used
         * by load.
         */
        private const val FEATURES_JOB = "\u0000gallery-features"

        /** How long a first `queryChildren` may block before yielding `loading`. */
        private const val FIRST_LOAD_WAIT_MS = 8_000L

        /** How long a cached listing is served before a background refresh. */
        private const val LISTING_TTL_MS = 5 * 60_000L

        /** Size cap for the preview copies in [OPENED_DIR]. */
        private const val PREVIEW_CACHE_CAP_BYTES = 536_870_912L

        /**
         * Shared by monthStartMs and addMonth so that parsing and display agree on the month
         * boundary.
         */
        private val UTC = TimeZone.getTimeZone("UTC")
    }
}
