package com.jalnevia.strata.provider

import android.content.Context
import android.content.res.AssetFileDescriptor
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Point
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Handler
import android.os.HandlerThread
import android.os.OperationCanceledException
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsProvider
import android.webkit.MimeTypeMap

import com.jalnevia.strata.R
import com.jalnevia.strata.data.FileItem
import com.jalnevia.strata.data.ScdcChunker
import com.jalnevia.strata.data.StrataApiException
import com.jalnevia.strata.util.Format

import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/**
 * The drive as a [DocumentsContract] provider, with the read-only gallery as a second root.
 *
 * Everything here is composed of [DriveFiles] operations. Binder calls never wait long on the
 * network: folder listings are loaded on [scope], a first listing is waited for at most
 * [FIRST_LOAD_WAIT_MS], and anything slower is answered as loading and fixed with a notifyChange.
 */
class StrataDocumentsProvider : DocumentsProvider() {

    /**
     * SupervisorJob keeps one failed background job from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Running background jobs by key (a folder path or one of the job keys), so each key has at
    // most one job at a time. A job removes itself when it ends.
    internal val refreshing = ConcurrentHashMap<String, Job>()

    private lateinit var callbackThread: HandlerThread
    private lateinit var callbackHandler: Handler

    override fun onCreate(): Boolean {
        // Close callbacks of written descriptors are delivered on this thread.
        callbackThread = HandlerThread("strata-documents").apply { start() }
        callbackHandler = Handler(callbackThread.looper)
        return true
    }

    internal val ctx: Context
        get() = context ?: throw IllegalStateException("Provider is not attached")

    /** The read-only gallery root, served beside the drive. */
    private val gallery: GalleryRoot by lazy { GalleryRoot(ctx, scope, ::launchOnce) }

    private fun readOnly(): Nothing =
        throw FileNotFoundException(ctx.getString(R.string.gl_provider_read_only))

    /** The signed-in drive, or a FileNotFoundException when signed out. */
    private fun drive(): DriveAccess = DriveAccess.current(ctx)
        ?: throw FileNotFoundException(ctx.getString(R.string.provider_signed_out))

    /** Drive operations for [drive]. */
    internal fun files(drive: DriveAccess): DriveFiles = DriveFiles(drive)

    /**
     * Runs a drive operation that a binder caller is waiting on, reporting server and network
     * errors as FileNotFoundException.
     */
    private fun <T> blocking(block: suspend () -> T): T = try {
        // This blocks the binder thread until the operation ends.
        runBlocking { block() }
    } catch (e: FileNotFoundException) {
        // FileNotFoundException is itself an IOException, so it is rethrown first to avoid
        // wrapping it again.
        throw e
    } catch (e: StrataApiException) {
        throw FileNotFoundException(e.message ?: "The server refused the request").apply { initCause(e) }
    } catch (e: IOException) {
        throw FileNotFoundException(e.message ?: "Network problem").apply { initCause(e) }
    }

    override fun queryRoots(projection: Array<String>?): Cursor {
        // The roots notification URI is the one loadAccount and notifyRootsChanged notify, so file
        // managers requery the roots after them.
        val cursor = MatrixCursor(projection ?: DEFAULT_ROOT_PROJECTION)
        cursor.setNotificationUri(
            ctx.contentResolver, DocumentsContract.buildRootsUri(AUTHORITY)
        )
        val drive = DriveAccess.current(ctx) ?: return cursor // signed out: no roots

        // The account is only loaded in the background, so the roots are answered at once.
        val account = drive.account
        // A missing account, or one older than ACCOUNT_TTL_MS, starts a background load that
        // notifies the roots when it ends.
        if (account == null || System.currentTimeMillis() - drive.accountLoadedAt > ACCOUNT_TTL_MS) {
            loadAccount(drive)
        }

        val quota = account?.quota
        // A limit of 0 or less gives no available figure. Usage above the limit shows 0 rather
        // than a negative number; for example, a limit of 10 with 12 used gives 0.
        val available: Long? = quota?.takeIf { it.limit > 0L }?.let { (it.limit - it.used).coerceAtLeast(0L) }
        // Before the account has arrived, the session still knows the name.
        val owner = account?.display_username
            ?: if (account != null) account.username else drive.session.displayUsername ?: drive.session.username

        val spaceSummary = if (available != null) ctx.getString(
            R.string.provider_root_summary, owner, Format.size(available)
        ) else owner

        cursor.newRow().apply {
            add(DocumentsContract.Root.COLUMN_ROOT_ID, ROOT)
            add(DocumentsContract.Root.COLUMN_DOCUMENT_ID, "root")
            add(DocumentsContract.Root.COLUMN_TITLE, ctx.getString(R.string.app_name))
            add(DocumentsContract.Root.COLUMN_SUMMARY, spaceSummary)
            add(DocumentsContract.Root.COLUMN_FLAGS, DocumentsContract.Root.FLAG_SUPPORTS_CREATE or
                DocumentsContract.Root.FLAG_SUPPORTS_RECENTS or
                DocumentsContract.Root.FLAG_SUPPORTS_SEARCH or
                DocumentsContract.Root.FLAG_SUPPORTS_IS_CHILD)
            add(DocumentsContract.Root.COLUMN_ICON, R.mipmap.ic_launcher)
            add(DocumentsContract.Root.COLUMN_MIME_TYPES, "*/*")
            add(DocumentsContract.Root.COLUMN_AVAILABLE_BYTES, available)
            // COLUMN_CAPACITY_BYTES exists only from Android Q on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                add(
                    DocumentsContract.Root.COLUMN_CAPACITY_BYTES,
                    quota?.limit?.takeIf { it > 0L }
                )
            }
        }
        // The read-only gallery adds its own root.
        gallery.addRoot(cursor, drive)
        return cursor
    }

    private fun loadAccount(drive: DriveAccess) {
        launchOnce(ACCOUNT_JOB) {
            loadAccount(drive, this)
            ctx.contentResolver.notifyChange(DocumentsContract.buildRootsUri(AUTHORITY), null)
        }
    }

    /** Starts [block] unless a job with the same key is still running. */
    internal fun launchOnce(key: String, block: suspend () -> Unit) {
        val job = scope.launch(start = CoroutineStart.LAZY) {
            try {
                block()
            } finally {
                // The two-argument remove drops the entry only while it still maps to this job, so
                // a newer job under the same key is never unregistered.
                refreshing.remove(key, coroutineContext.job)
            }
        }
        // The job is created lazily and only started after it holds the key, so it cannot end and
        // remove itself before it is registered. When another job already holds the key, this one
        // is cancelled without ever running.
        if (refreshing.putIfAbsent(key, job) == null) job.start() else job.cancel()
    }

    override fun queryDocument(documentId: String, projection: Array<String>?): Cursor {
        if (GalleryIds.isGallery(documentId)) {
            return gallery.queryDocument(documentId, projection ?: DEFAULT_DOCUMENT_PROJECTION, drive())
        }
        val cursor = MatrixCursor(projection ?: DEFAULT_DOCUMENT_PROJECTION)
        val drive = drive()
        val path = DocumentIds.pathOf(documentId)
        if (path.isEmpty()) {
            addRoot(cursor)
            return cursor
        }

        // A single document is looked up directly rather than through its folder's listing.
        val item = blocking { files(drive).find(path) }
            ?: throw FileNotFoundException("$path is not on the drive")
        addItem(cursor, drive, DocumentIds.parentPath(path), item)
        return cursor
    }

    override fun queryChildDocuments(
        parentDocumentId: String,
        projection: Array<String>?,
        sortOrder: String?,
    ): Cursor {
        if (GalleryIds.isGallery(parentDocumentId)) {
            return gallery.queryChildren(parentDocumentId, projection ?: DEFAULT_DOCUMENT_PROJECTION, drive())
        }
        val cursor = MatrixCursor(projection ?: DEFAULT_DOCUMENT_PROJECTION)
        val drive = drive()
        val parent = DocumentIds.pathOf(parentDocumentId)
        // This is the same URI awaitAndNotify and notifyChildrenChanged notify, so the folder is
        // requeried after a background load or a change.
        cursor.setNotificationUri(
            ctx.contentResolver,
            DocumentsContract.buildChildDocumentsUri(AUTHORITY, parentDocumentId)
        )

        val now = System.currentTimeMillis()
        var loading = false
        var listing = drive.listings[parent]
        if (listing == null) {
            // Not listed yet: load it in the background and wait briefly for it.
            val walk = scope.async { files(drive).list(parent) }
            try {
                // The timeout cancels only this wait. The listing runs as its own job on the
                // scope, so it keeps going and the same deferred is handed on below.
                runBlocking { withTimeout(FIRST_LOAD_WAIT_MS) { walk.await() } }
                // The listing is read back from drive.listings rather than from the returned list.
                listing = drive.listings[parent]
            } catch (e: TimeoutCancellationException) {
                loading = true
                // Too slow: answer as loading and notify once the listing has arrived.
                launchOnce(parent) { awaitAndNotify(drive, parent, parentDocumentId, walk) }
            } catch (e: IOException) {
                // No network and no cache: an empty folder that carries the error.
                listing = CachedListing(emptyList(), now, e.message ?: "Network problem")
                // The error listing is cached with the current time, so after REFRESH_AFTER_MS it
                // is treated as stale and loaded again.
                drive.listings[parent] = listing
            }
            followChanges(drive)
        } else if (now - listing.loadedAt > REFRESH_AFTER_MS) {
            // Stale: show what is cached and refresh it in the background.
            loading = true
            refresh(drive, parent, parentDocumentId)
            followChanges(drive)
        }

        // After a timeout the listing is still null, so the folder answers with no rows and the
        // loading flag set.
        for (item in listing?.items.orEmpty()) addItem(cursor, drive, parent, item)
        cursor.extras = Bundle().apply {
            if (loading) putBoolean(DocumentsContract.EXTRA_LOADING, true)
            listing?.error?.let { putString(DocumentsContract.EXTRA_ERROR, it) }
        }
        return cursor
    }

    @Volatile
    private var lastFollow = 0L

    private fun followChanges(drive: DriveAccess) {
        val now = System.currentTimeMillis()
        // At most one follow-up is started per FOLLOW_INTERVAL_MS, and launchOnce also keeps two
        // from overlapping.
        if (now - lastFollow < FOLLOW_INTERVAL_MS) return
        lastFollow = now
        launchOnce(CHANGES_JOB) {
            com.jalnevia.strata.provider.followChanges(drive)
        }
    }

    private suspend fun awaitAndNotify(
        drive: DriveAccess,
        parent: String,
        parentDocumentId: String,
        walk: Deferred<List<FileItem>>,
    ) {
        // The notify sits in finally, so the loading state is cleared even when the load is
        // cancelled or fails with something other than an IOException.
        try {
            // The folder is notified however the load ends.
            try {
                walk.await()
            } catch (e: IOException) {
                drive.listings[parent] =
                    CachedListing(emptyList(), System.currentTimeMillis(), e.message ?: "Network problem")
            }
        } finally {
            ctx.contentResolver.notifyChange(
                DocumentsContract.buildChildDocumentsUri(AUTHORITY, parentDocumentId), null
            )
        }
    }

    /** One refresh per folder at a time: opening a folder every few seconds must not stack them up. */
    private fun refresh(drive: DriveAccess, parent: String, parentDocumentId: String) {
        launchOnce(parent) {
            val walk = scope.async { files(drive).list(parent) }
            awaitAndNotify(drive, parent, parentDocumentId, walk)
        }
    }

    override fun isChildDocument(parentDocumentId: String, documentId: String): Boolean {
        // Gallery ids are another namespace and are not parsed as drive paths.
        return if (GalleryIds.isGallery(parentDocumentId) || GalleryIds.isGallery(documentId)) {
            GalleryIds.isChild(parentDocumentId, documentId)
        } else {
            DocumentIds.isChild(parentDocumentId, documentId)
        }
    }

    override fun findDocumentPath(parentDocumentId: String?, childDocumentId: String): DocumentsContract.Path {
        val gallery = GalleryIds.isGallery(childDocumentId)
        val lineage =
            if (gallery) GalleryIds.lineage(childDocumentId) else DocumentIds.lineage(DocumentIds.pathOf(childDocumentId))
        if (parentDocumentId == null) {
            // A null parent asks for the path from the root, named by its root id.
            return DocumentsContract.Path(if (gallery) "strata_gallery" else ROOT, lineage)
        }
        // The returned path runs from the given parent down to the child. For a lineage of root,
        // a, a/b with parent a, that is a, a/b.
        val from = lineage.indexOf(parentDocumentId)
        if (from < 0) throw FileNotFoundException("$childDocumentId is not below $parentDocumentId")
        // Only the part from the starting directory down is wanted.
        return DocumentsContract.Path(null, lineage.subList(from, lineage.size))
    }

    override fun getDocumentType(documentId: String): String {
        if (GalleryIds.isGallery(documentId)) return gallery.documentType(documentId, drive())
        val path = DocumentIds.pathOf(documentId)
        if (path.isEmpty()) return DocumentsContract.Document.MIME_TYPE_DIR

        val drive = drive()
        // The parent's cached listing answers without a network call when it knows the item;
        // otherwise the item is looked up directly.
        drive.listings[DocumentIds.parentPath(path)]?.items
            ?.firstOrNull { it.name == DocumentIds.nameOf(path) }
            ?.let { return if (it.is_dir) DocumentsContract.Document.MIME_TYPE_DIR else mimeFor(it.name) }

        val item = blocking { files(drive).find(path) }
            ?: throw FileNotFoundException("$path is not on the drive")
        return if (item.is_dir) DocumentsContract.Document.MIME_TYPE_DIR else mimeFor(item.name)
    }

    override fun openDocument(
        documentId: String,
        mode: String,
        signal: CancellationSignal?,
    ): ParcelFileDescriptor {
        if (GalleryIds.isGallery(documentId)) return gallery.open(documentId, mode, drive(), signal)
        val drive = drive()
        val path = DocumentIds.pathOf(documentId)
        if (path.isEmpty()) throw FileNotFoundException("The drive root is a folder");

        val parsed = ParcelFileDescriptor.parseMode(mode)
        if (parsed and ParcelFileDescriptor.MODE_WRITE_ONLY != 0) {
            // Writes go to a pending file, which is recorded and queued for upload once the
            // descriptor is closed.
            val files = files(drive)
            val base = blocking { files.writeBase(path) }
            val buffer = files.newPendingFile()
            // Examples: "rw" and "wa" keep the current bytes, while "w", "wt" and "rwt" start
            // empty. Only the exact mode "w" truncates without a 't'.
            val preserves = mode.contains('r') || mode.contains('a')
            val truncates = mode.contains('t') || mode == "w"
            // A new document has no bytes to keep, so it starts empty even in a preserving mode.
            if (preserves && !truncates && base.existed) {
                // Read-write and append opens start from the file's current bytes.
                hydrate(drive, path, signal).copyTo(buffer, overwrite = true)
            } else {
                // Truncating opens and new documents start empty.
                buffer.createNewFile()
            }
            // An open that keeps the old bytes and never writes is not a change.
            val baseLength = buffer.length()
            val baseMtime = buffer.lastModified()
            // The close listener runs on callbackThread, not on the binder thread that opened the
            // descriptor.
            return ParcelFileDescriptor.open(
                buffer, parsed, callbackHandler,
                WriteCloseListener(preserves, truncates, buffer, baseLength, baseMtime, files, this, drive, path, base),
            )
        }
        val file = hydrate(drive, path, signal)
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    /** Runs [DriveFiles.openForRead] on the provider's scope, so cancellation reaches the transfer. */
    private fun hydrate(drive: DriveAccess, path: String, signal: CancellationSignal?): File {
        // The read runs as its own job on the scope, so the cancel listener can stop the transfer
        // while the caller waits on it.
        val read = scope.async { files(drive).openForRead(path) }
        signal?.setOnCancelListener { read.cancel() }
        return try {
            blocking { read.await() }
        } catch (e: CancellationException) {
            throw OperationCanceledException(e.message)
        }
    }

    override fun openDocumentThumbnail(documentId: String, sizeHint: Point, signal: CancellationSignal?): AssetFileDescriptor {
        if (GalleryIds.isGallery(documentId)) return gallery.thumbnail(documentId, drive())
        val drive = drive()
        val path = DocumentIds.pathOf(documentId)
        if (!DriveMime.isImage(mimeFor(DocumentIds.nameOf(path)))) throw FileNotFoundException("No thumbnail for $path")

        // The original is hydrated and a small JPEG derived from it is cached.
        val original = hydrate(drive, path, signal)
        // Thumbnails are cached per account.
        val thumbs = File(ctx.cacheDir, "strata_drive/${drive.accountKey}/thumbs").apply { mkdirs() }
        // Keyed by the hydrated original's file name and the requested size.
        val key = ScdcChunker.hex(
            MessageDigest.getInstance("SHA-256")
                .digest("${original.name}:${sizeHint.x}x${sizeHint.y}".toByteArray())
        ).take(32)
        val out = File(thumbs, "$key.jpg")
        // The edge is never below 64, even for tiny or zero size hints.
        if (!out.isFile) writeThumbnail(original, out, maxOf(sizeHint.x, sizeHint.y, 64))
        return AssetFileDescriptor(
            ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_READ_ONLY), 0, AssetFileDescriptor.UNKNOWN_LENGTH
        )
    }

    private fun writeThumbnail(source: File, out: File, edge: Int) {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(source.absolutePath, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw FileNotFoundException("Not a decodable image")

        var sample = 1
        // The sample grows by powers of two while both sides still reach the edge after halving.
        // For example, 4000x3000 with edge 256 stops at sample 8 and decodes about 500x375.
        while (bounds.outWidth / (sample * 2) >= edge && bounds.outHeight / (sample * 2) >= edge) sample *= 2
        val decoded = BitmapFactory.decodeFile(
            source.absolutePath, BitmapFactory.Options().apply { inSampleSize = sample }
        ) ?: throw FileNotFoundException("Not a decodable image")

        // Images are only scaled down, never enlarged. In the example above, the scale is 256/500,
        // which gives 256x192.
        val scale = edge.toFloat() / maxOf(decoded.width, decoded.height)
        val bitmap = if (scale < 1f) {
            Bitmap.createScaledBitmap(
                decoded,
                (decoded.width * scale).toInt().coerceAtLeast(1),
                (decoded.height * scale).toInt().coerceAtLeast(1),
                true,
            )
        } else decoded
        // Written beside the target and then moved into place, so a half-written thumbnail is
        // never served.
        val partial = File(out.parentFile, out.name + ".part")
        partial.outputStream().use { stream ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, stream)
        }
        // Both bitmaps are recycled only after compress has finished with them.
        if (bitmap !== decoded) bitmap.recycle()
        decoded.recycle()
        AtomicFiles.replace(partial, out)
    }

    override fun createDocument(parentDocumentId: String, mimeType: String, displayName: String): String {
        if (GalleryIds.isGallery(parentDocumentId)) readOnly()
        val drive = drive()
        val parent = DocumentIds.pathOf(parentDocumentId)
        val asked = DocumentIds.cleanName(displayName) ?: throw FileNotFoundException("A name is required")
        val isFolder = mimeType == DocumentsContract.Document.MIME_TYPE_DIR

        // A file name without an extension gets one derived from the mime type, when known.
        val wanted = if (isFolder || DocumentIds.splitExtension(asked).second.isNotEmpty()) asked
        else DriveMime.extensionFor(mimeType) { MimeTypeMap.getSingleton().getExtensionFromMimeType(it) }
            ?.let { "$asked.$it" } ?: asked

        val path = blocking {
            val files = files(drive)
            // A free name is picked so an existing document is never replaced.
            val path = DocumentIds.childPath(parent, files.freeName(parent, wanted))
            if (isFolder) files.createFolder(path) else files.createEmptyFile(path)
            path
        }
        notifyChildrenChanged(ctx, parent)
        return DocumentIds.forPath(path)
    }

    override fun deleteDocument(documentId: String) {
        if (GalleryIds.isGallery(documentId)) readOnly()
        val drive = drive()
        val path = DocumentIds.pathOf(documentId)
        if (path.isEmpty()) throw FileNotFoundException("The drive root cannot be deleted")

        // Grants for the document and for every listed folder below it are revoked.
        val dead = drive.listings.keys.filter { it.startsWith("$path/") } + path

        blocking { files(drive).trash(path) }
        for (gone in dead) revokeDocumentPermission(DocumentIds.forPath(gone))
        notifyChildrenChanged(ctx, DocumentIds.parentPath(path))
    }

    override fun renameDocument(documentId: String, displayName: String): String {
        if (GalleryIds.isGallery(documentId)) readOnly()
        val drive = drive()
        val path = DocumentIds.pathOf(documentId)
        if (path.isEmpty()) throw FileNotFoundException("The drive root cannot be renamed")
        val name = DocumentIds.cleanName(displayName) ?: throw FileNotFoundException("A name is required")
        // An unchanged name returns the same id without a network call.
        if (name == DocumentIds.nameOf(path)) return documentId

        val target = blocking { files(drive).rename(path, name) }
        notifyChildrenChanged(ctx, DocumentIds.parentPath(path))
        return DocumentIds.forPath(target)
    }

    override fun moveDocument(sourceDocumentId: String, sourceParentDocumentId: String, targetParentDocumentId: String): String {
        if (GalleryIds.isGallery(sourceDocumentId) || GalleryIds.isGallery(targetParentDocumentId)) readOnly()
        val drive = drive()
        val source = DocumentIds.pathOf(sourceDocumentId)
        val target = DocumentIds.pathOf(targetParentDocumentId)
        if (source.isEmpty()) throw FileNotFoundException("The drive root cannot be moved")

        // The last argument selects a move. The document's new path is returned, which may differ
        // from the target folder plus the old name.
        val copy = blocking { files(drive).transfer(source, target, true) }
        notifyChildrenChanged(ctx, DocumentIds.parentPath(source))
        notifyChildrenChanged(ctx, target)
        return DocumentIds.forPath(copy)
    }

    override fun copyDocument(sourceDocumentId: String, targetParentDocumentId: String): String {
        if (GalleryIds.isGallery(sourceDocumentId) || GalleryIds.isGallery(targetParentDocumentId)) readOnly()
        val drive = drive()
        val source = DocumentIds.pathOf(sourceDocumentId)
        val target = DocumentIds.pathOf(targetParentDocumentId)
        if (source.isEmpty()) throw FileNotFoundException("The drive root cannot be copied")

        val copy = blocking { files(drive).transfer(source, target, false) }
        notifyChildrenChanged(ctx, target)
        return DocumentIds.forPath(copy)
    }

    override fun querySearchDocuments(rootId: String, query: String, projection: Array<String>?): Cursor {
        val cursor = MatrixCursor(projection ?: DEFAULT_DOCUMENT_PROJECTION)
        // The gallery root is not searchable.
        if (rootId == "strata_gallery") return cursor
        val drive = drive()
        val term = query.trim()
        if (term.isEmpty()) return cursor

        val results = blocking { searchDriveResults(drive, term).filter(SearchOwnerFilter(drive)) }
        for (hit in results
            .asSequence()
            .filter { !it.is_dir }
            .mapNotNull { result ->
                // Result names are normalized into drive paths; unusable ones are skipped.
                val name = result.name ?: return@mapNotNull null
                // Names that fail to normalize, or normalize to the root, are skipped. The limit
                // is applied after this, so up to MAX_SEARCH_RESULTS usable hits are returned.
                runCatching { DocumentIds.normalize(name) }.getOrNull()
                    ?.takeIf { it.isNotEmpty() }?.let { it to result }
            }
            .take(MAX_SEARCH_RESULTS)) {
            val (path, result) = hit
            // Each hit is listed as a file under its parent folder.
            val parent = DocumentIds.parentPath(path)
            val item = FileItem(
                name = DocumentIds.nameOf(path),
                is_dir = false,
                size = result.size ?: 0L,
                updated = result.updated,
            )
            addItem(cursor, drive, parent, item)
        }
        return cursor
    }

    override fun queryRecentDocuments(rootId: String, projection: Array<String>?): Cursor {
        val cursor = MatrixCursor(projection ?: DEFAULT_DOCUMENT_PROJECTION)
        // The gallery root has no recents.
        if (rootId == "strata_gallery") return cursor
        val drive = drive()
        for (recent in drive.recents.list()) {
            // Offline state is looked up when answering, in addItem.
            val item = FileItem(
                name = DocumentIds.nameOf(recent.path),
                is_dir = false,
                size = recent.size,
                updated = recent.mtime,
            )
            addItem(cursor, drive, DocumentIds.parentPath(recent.path), item)
        }
        return cursor
    }

    // region Rows

    private fun addRoot(cursor: MatrixCursor) = cursor.newRow().apply {
        add(DocumentsContract.Document.COLUMN_DOCUMENT_ID, "root")
        add(DocumentsContract.Document.COLUMN_DISPLAY_NAME, ctx.getString(R.string.app_name))
        add(DocumentsContract.Document.COLUMN_MIME_TYPE, DocumentsContract.Document.MIME_TYPE_DIR)
        add(DocumentsContract.Document.COLUMN_FLAGS, DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE)
        add(DocumentsContract.Document.COLUMN_SIZE, null)
        add(DocumentsContract.Document.COLUMN_LAST_MODIFIED, null)
    }

    private fun addItem(cursor: MatrixCursor, drive: DriveAccess, parent: String, item: FileItem) = cursor.newRow().apply {
        val path = DocumentIds.childPath(parent, item.name)
        val mime = if (item.is_dir) DocumentsContract.Document.MIME_TYPE_DIR else mimeFor(item.name)
        var flags = DocumentsContract.Document.FLAG_SUPPORTS_DELETE or
            DocumentsContract.Document.FLAG_SUPPORTS_RENAME or
            DocumentsContract.Document.FLAG_SUPPORTS_MOVE or
            DocumentsContract.Document.FLAG_SUPPORTS_COPY
        if (item.is_dir) {
            flags = flags or DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE
        } else {
            flags = flags or DocumentsContract.Document.FLAG_SUPPORTS_WRITE
            if (DriveMime.isImage(mime)) flags = flags or DocumentsContract.Document.FLAG_SUPPORTS_THUMBNAIL
        }

        add(DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentIds.forPath(path))
        add(DocumentsContract.Document.COLUMN_DISPLAY_NAME, item.name)
        add(DocumentsContract.Document.COLUMN_MIME_TYPE, mime)
        add(DocumentsContract.Document.COLUMN_FLAGS, flags)
        add(DocumentsContract.Document.COLUMN_SIZE, if (item.is_dir) null else item.size)
        // The updated time is in seconds and the column expects milliseconds, so 1.5 becomes 1500.
        add(DocumentsContract.Document.COLUMN_LAST_MODIFIED, item.updated?.let { (it * 1000).toLong() })

        // Files kept offline are labelled.
        if (!item.is_dir && drive.offline.contains(path)) {
            add(DocumentsContract.Document.COLUMN_SUMMARY, ctx.getString(R.string.provider_offline_summary))
        }
    }

    /** The mime type for a file name. */
    private fun mimeFor(name: String): String =
        DriveMime.forName(name) { MimeTypeMap.getSingleton().getMimeTypeFromExtension(it) }

    // endregion

    override fun shutdown() {
        // Cancelling the scope's job stops every background load. quitSafely still delivers close
        // callbacks that are already queued.
        scope.coroutineContext[Job]?.cancel()
        callbackThread.quitSafely()
    }

    companion object {
        internal const val AUTHORITY = "com.jalnevia.strata.documents"
        internal const val ROOT = "strata"

        /**
         * The leading NUL character keeps the key apart from every folder path that shares the
         * refreshing map.
         */
        private const val ACCOUNT_JOB = "\u0000account"
        /** The follow-up handle shares the refreshing map but can never be a folder path. */
        private const val CHANGES_JOB = "\u0000changes"

        /**
         * The longest a child query waits for a first listing before answering as loading with
         * what is already known.
         */
        private const val FIRST_LOAD_WAIT_MS = 8_000L

        /** Older listings are shown AND refreshed from the drive. */
        private const val REFRESH_AFTER_MS = 20_000L

        /** The least time between two follow-ups of the drive's changes. */
        private const val FOLLOW_INTERVAL_MS = 15_000L

        /** How long a loaded account counts as fresh. */
        private const val ACCOUNT_TTL_MS = 5 * 60_000L

        /** Search answers are cut off after this many hits. */
        private const val MAX_SEARCH_RESULTS = 200

        /** Tells file managers that the roots changed. */
        fun notifyRootsChanged(context: Context) {
            // The drive access is reset before the notify, so the requery it triggers sees the new
            // sign-in state.
            DriveAccess.reset()
            context.contentResolver
                .notifyChange(DocumentsContract.buildRootsUri(AUTHORITY), null)
        }

        /** Tells file managers that a folder changed underneath them. */
        fun notifyChildrenChanged(context: Context, parentPath: String) {
            // Invalidation happens before the notify, so the requery it triggers comes after it.
            DriveAccess.current(context)?.invalidate(parentPath)
            context.contentResolver.notifyChange(
                DocumentsContract.buildChildDocumentsUri(AUTHORITY, DocumentIds.forPath(parentPath)), null
            )
        }

        private val DEFAULT_ROOT_PROJECTION = arrayOf(
            DocumentsContract.Root.COLUMN_ROOT_ID,
            DocumentsContract.Root.COLUMN_DOCUMENT_ID,
            DocumentsContract.Root.COLUMN_TITLE,
            DocumentsContract.Root.COLUMN_SUMMARY,
            DocumentsContract.Root.COLUMN_FLAGS,
            DocumentsContract.Root.COLUMN_ICON,
            DocumentsContract.Root.COLUMN_MIME_TYPES,
            DocumentsContract.Root.COLUMN_AVAILABLE_BYTES,
        )

        private val DEFAULT_DOCUMENT_PROJECTION = arrayOf(
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE,
            DocumentsContract.Document.COLUMN_FLAGS,
            DocumentsContract.Document.COLUMN_SIZE,
            DocumentsContract.Document.COLUMN_LAST_MODIFIED,
            DocumentsContract.Document.COLUMN_SUMMARY,
        )
    }
}
