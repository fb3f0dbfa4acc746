package com.jalnevia.strata.backup

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.MediaStore
import androidx.core.content.FileProvider
import com.jalnevia.strata.R
import com.jalnevia.strata.restore.EntryOutcome
import com.jalnevia.strata.restore.RestoreCheckpoint
import com.jalnevia.strata.restore.RestoreFlow
import com.jalnevia.strata.restore.RestorePermissions
import java.io.File
import java.io.IOException
import java.io.OutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Executes a restore: reads the chosen snapshot's entries and writes every selected set to its
 * destination.
 *
 *  - **photos/audio** → MediaStore (or shared storage before API 29);
 *  - **folder sets** → a user-granted SAF tree, or the set's own picked folder;
 *  - **contacts/calendar** → written into the phone's providers when permitted, otherwise saved
 *    to Downloads;
 *  - **messages/calls/apps** → an archive kept in app storage; messages and calls also get a copy
 *    in Downloads, and calls are written back into the call log;
 *  - everything else → a file in the Downloads collection.
 *
 * Files already present with the same size are skipped.
 */
class RestoreEngine(
    private val context: Context,
    private val reader: SnapshotReader,
    private val content: EntryContent,
    private val contactsAccount: Pair<String?, String?>? = null,
) {
    /**
     * Receives a photo that [staysOnStrata] decides not to bring back to the phone.
     */
    var keepOnStrata: ((BackupEntry) -> Unit)? = null

    /** Free bytes a restored photo must leave on the phone; 0 or less disables the check. */
    var mediaFloorBytes: Long = 0L

    private var onStrataCount = 0
    private var deviceId = ""; private var snapshotId = ""

    /** Restores straight from a [BackupDestination], fetching content through [BlockContent]. */
    constructor(
        context: Context,
        destination: BackupDestination,
        parallelism: Int,
    ) : this(context, destination as SnapshotReader, BlockContent(destination, parallelism))

    private val resolver get() = context.contentResolver

    /**
     * Restores [sets] from [snapshotId] of [deviceId].
     * [filesTree] receives the folder sets; [directTrees] hands a set its own picked folder, which
     * becomes the root of the restored tree.
     */
    suspend fun restore(
        deviceId: String,
        snapshotId: String,
        sets: Set<String>,
        filesTree: Uri?,
        directTrees: Map<String, Uri> = emptyMap(),
        checkpoint: RestoreCheckpoint? = null,
        onProgress: (RestoreProgress) -> Unit = {},
    ): RestoreResult =
        withContext(Dispatchers.IO) {
            this@RestoreEngine.deviceId = deviceId
            this@RestoreEngine.snapshotId = snapshotId
            val entries = reader.readEntries(deviceId, snapshotId, null).filter { it.set in sets }
            val toOpen = mutableListOf<OpenableFile>()
            val saved = mutableListOf<String>()
            val archives = linkedMapOf<String, String>()
            val written = mutableListOf<String>()
            val outcomes =
                RestoreFlow(checkpoint).run(
                    entries,
                    write = RestoreEntryWriter(this@RestoreEngine, filesTree, directTrees, toOpen, saved, archives, written),
                    onProgress = RestoreProgressMapper(onProgress),
                )
            RestoreResult(
                restored = outcomes.restored,
                skipped = outcomes.skipped,
                errors = outcomes.errors,
                toOpen = toOpen,
                savedTo = saved,
                resumed = outcomes.resumed,
                archives = archives,
                written = written,
                onStrata = onStrataCount,
            )
        }

    /**
     * Whether a photo should stay on Strata rather than return to the phone: a freed photo is
     * handed to [keepOnStrata] when one is set.
     *
     * It also stays when it would leave the phone under [mediaFloorBytes]; with no [keepOnStrata]
     * to receive it, the restore of that photo fails instead.
     */
    private fun staysOnStrata(entry: BackupEntry): Boolean {
        if (entry.set != "photos") return false
        val keep = keepOnStrata
        if (keep != null && entry.isFreed) {
            keep(entry)
            onStrataCount++
            return true
        }
        if (mediaFloorBytes <= 0) return false
        if (PhoneStorage.read().freeBytes - entry.size >= mediaFloorBytes) return false
        if (keep != null) {
            keep(entry)
            onStrataCount++
            return true
        }
        throw IOException("Not enough room on the phone for ${entry.path.substringAfterLast('/')}")
    }

    internal suspend fun writeEntry(
        entry: BackupEntry,
        filesTree: Uri?,
        directTrees: Map<String, Uri>,
        toOpen: MutableList<OpenableFile>,
        saved: MutableList<String>,
        archives: MutableMap<String, String>,
        written: MutableList<String>,
        onBytes: (Long) -> Unit,
    ): EntryOutcome =
        when {
            staysOnStrata(entry) -> EntryOutcome.SKIPPED
            // Photos and audio go back into the media collections.
            entry.set == "photos" || entry.set == "audio" ->
                if (restoreMedia(entry, onBytes)) EntryOutcome.RESTORED else EntryOutcome.SKIPPED
            // A set with its own picked folder is restored at that folder's root.
            entry.set in directTrees ->
                if (restoreToTree(directTrees.getValue(entry.set), entry, direct = true, onBytes)) {
                    EntryOutcome.RESTORED
                } else {
                    EntryOutcome.SKIPPED
                }
            BackupSets.isFolder(entry.set) -> {
                if (filesTree == null) throw IOException("Pick a folder to restore files into")
                if (restoreToTree(filesTree, entry, onBytes = onBytes)) {
                    EntryOutcome.RESTORED
                } else {
                    EntryOutcome.SKIPPED
                }
            }
            entry.set == "contacts" || entry.set == "calendar" -> {
                val mime = if (entry.set == "contacts") "text/x-vcard" else "text/calendar"
                val file = restoreToCache(entry, onBytes)
                val summary = writeBack(entry.set, file)
                if (summary != null) {
                    written +=
                        context.getString(
                            if (entry.set == "contacts") {
                                R.string.restore_written_contacts
                            } else {
                                R.string.restore_written_calendar
                            },
                            summary.added,
                            summary.skipped,
                        )
                    if (summary.added > 0) EntryOutcome.RESTORED else EntryOutcome.SKIPPED
                } else {
                    saved +=
                        RestoreSink.saveToDownloads(context, file.name, mime) { out ->
                            file.inputStream().use { it.copyTo(out) }
                        }
                    val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
                    toOpen += OpenableFile(uri, mime, BackupSets.label(entry.set))
                    EntryOutcome.RESTORED
                }
            }
            // Messages, call history and apps come back as archives kept in app storage.
            entry.set == "messages" || entry.set == "calls" || entry.set == "apps" -> {
                val file = restoreToArchive(entry, onBytes)
                archives[entry.set] = file.absolutePath
                // Apart from apps, a copy of the archive also goes to Downloads.
                if (entry.set != "apps") {
                    saved +=
                        RestoreSink.saveToDownloads(context, file.name, entry.mime ?: "application/json") { out ->
                            file.inputStream().use { it.copyTo(out) }
                        }
                }
                // Call history is also written back into the system call log.
                if (entry.set == "calls") {
                    writeCalls(file)?.let {
                        written +=
                            context.getString(R.string.nb_calllog_done, it.added, it.skipped)
                    }
                }
                EntryOutcome.RESTORED
            }
            else -> {
                val name = entry.path.substringAfterLast('/')
                val mime = entry.mime ?: "application/json"
                val uri = RestoreSink.saveToDownloads(context, name, mime) { out -> runBlockingFetch(entry, out, onBytes) }
                saved += uri
                EntryOutcome.RESTORED
            }
        }

    private suspend fun runBlockingFetch(
        entry: BackupEntry,
        out: OutputStream,
        onBytes: (Long) -> Unit,
    ) {
        content.copy(deviceId, snapshotId, entry, out, onBytes)
    }

    /** [androidx.core.content.ContextCompat.checkSelfPermission] as the predicate [RestorePermissions] takes. */
    internal fun granted(permission: String): Boolean =
        androidx.core.content.ContextCompat
            .checkSelfPermission(context, permission) ==
            android.content.pm.PackageManager.PERMISSION_GRANTED

    private fun writeBack(
        set: String,
        file: File,
    ): com.jalnevia.strata.restore.WriteSummary? =
        // No permission or a failed write gives null; the caller then saves the file instead.
        runCatching {
            val text = file.readText()
            if (set == "contacts") {
                if (!RestorePermissions.canWriteContacts(WriteBackGrantCheckFirst(this))) {
                    return@runCatching null
                }
                com.jalnevia.strata.restore
                    .ContactsWriter(context)
                    .write(
                        text,
                        contactsAccount?.first,
                        contactsAccount?.second,
                    )
            } else {
                if (!RestorePermissions.canWriteCalendar(WriteBackGrantCheckSecond(this))) {
                    return@runCatching null
                }
                com.jalnevia.strata.restore
                    .CalendarWriter(context)
                    .write(text)
            }
        }.getOrNull()

    /**
     * Writes the restored call history back into the system call log. Returns null without
     * permission or when the write fails.
     */
    private fun writeCalls(file: File): com.jalnevia.strata.restore.WriteSummary? {
        if (!RestorePermissions.canWriteCalls(WriteCallsGrantCheck(this))) {
            return null
        }
        return runCatching { com.jalnevia.strata.nativebridge.CallLogWriter(context).write(file.readText()) }.getOrNull()
    }

    /** Human label for an installed package, or null when it cannot be found. */
    internal fun appLabel(packageName: String): String? =
        runCatching {
            val pm = context.packageManager
            pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString()
        }.getOrNull()

    private fun collectionUri(collection: com.jalnevia.strata.restore.MediaCollection) =
        when (collection) {
            com.jalnevia.strata.restore.MediaCollection.AUDIO -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
            // The write side mirrors the read side in PhotosSource.
            com.jalnevia.strata.restore.MediaCollection.VIDEO ->
                com.jalnevia.strata.backup.sets.PhotosSource
                    .collectionUri("video")
            com.jalnevia.strata.restore.MediaCollection.DOWNLOADS ->
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                    MediaStore.Downloads.EXTERNAL_CONTENT_URI
                } else {
                    with(MediaStore.Files.getContentUri("external")) { this }
                }
            com.jalnevia.strata.restore.MediaCollection.IMAGES ->
                com.jalnevia.strata.backup.sets.PhotosSource
                    .collectionUri("images")
        }

    /**
     * A file already at the target path with the same size was restored before, so a repeat
     * restore skips it instead of adding a copy.
     */
    private fun alreadyThere(
        collection: com.jalnevia.strata.restore.MediaCollection,
        target: com.jalnevia.strata.restore.MediaTarget,
        size: Long,
    ): Boolean =
        runCatching {
            resolver
                .query(
                    collectionUri(collection),
                    arrayOf(MediaStore.MediaColumns.SIZE),
                    "${MediaStore.MediaColumns.RELATIVE_PATH} = ? AND ${MediaStore.MediaColumns.DISPLAY_NAME} = ?",
                    arrayOf(target.relativePath, target.displayName),
                    null,
                )?.use { cursor ->
                    var same = false
                    while (cursor.moveToNext()) if (!cursor.isNull(0) && cursor.getLong(0) == size) same = true
                    same
                } ?: false
        }.getOrDefault(false)

    /** Writes one photo/recording back to where it grew up. Returns false when it was already there. */
    suspend fun restoreMedia(
        entry: BackupEntry,
        onBytes: (Long) -> Unit = {},
    ): Boolean {
        val target =
            com.jalnevia.strata.restore.MediaPathMapper
                .forEntry(entry, android.os.Build.VERSION.SDK_INT, RestoreMediaTarget(this))
        // Before API 29 the file goes straight to shared storage and is then handed to the media scanner.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
            val root =
                android.os.Environment.getExternalStorageDirectory()
                    .let { java.io.File(it, target.relativePath.trimEnd('/')) }
            if (!root.isDirectory && !root.mkdirs()) throw IOException("Cannot create $root (storage permission)")
            val existing = java.io.File(root, target.displayName)
            // A same-named file of a different size is kept; the restored one gets a unique name.
            if (existing.isFile && existing.length() == entry.size) return false
            val dest = if (existing.exists()) com.jalnevia.strata.data.DownloadSink.uniqueFile(root, target.displayName) else existing
            try {
                dest.outputStream().use { runBlockingFetch(entry, it, onBytes) }
            } catch (e: Exception) {
                dest.delete()
                throw e
            }
            target.dateTakenMs?.let { dest.setLastModified(it) }
            android.media.MediaScannerConnection
                .scanFile(context, arrayOf(dest.absolutePath), arrayOf(entry.mime), null)
            return true
        }
        if (alreadyThere(target.collection, target, entry.size)) return false
        val values =
            android.content.ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, target.displayName)
                put(MediaStore.MediaColumns.RELATIVE_PATH, target.relativePath)
                entry.mime?.let { put(MediaStore.MediaColumns.MIME_TYPE, it) }
                // The capture time keeps the photo in its place in the gallery; without it the
                // file dates to the restore.
                if (target.collection == com.jalnevia.strata.restore.MediaCollection.IMAGES ||
                    target.collection == com.jalnevia.strata.restore.MediaCollection.VIDEO
                ) {
                    target.dateTakenMs?.let { put(MediaStore.MediaColumns.DATE_TAKEN, it) }
                }
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
        val uri =
            resolver.insert(collectionUri(target.collection), values)
                ?: throw IOException("MediaStore refused ${target.displayName}")
        try {
            resolver.openOutputStream(uri, "w")?.use { runBlockingFetch(entry, it, onBytes) }
                ?: throw IOException("Cannot write ${target.displayName}")
            resolver.update(
                uri,
                android.content.ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) },
                null,
                null,
            )
            // On API 30+ the backed-up favourite flag is applied; a failure to set it is ignored.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                val favorite = entry.attrs?.get("is_favorite")?.takeIf { it.isJsonPrimitive }
                if (favorite != null && favorite.asBoolean) {
                    runCatching {
                        resolver.update(
                            uri,
                            android.content.ContentValues().apply { put("is_favorite", 1) },
                            null,
                            null,
                        )
                    }
                }
            }
        } catch (e: Exception) {
            runCatching { resolver.delete(uri, null, null) }
            throw e
        }
        return true
    }

    /**
     * Writes [entry] under the chosen SAF [tree] at `<set label>/<entry.path>` (or at
     * `<entry.path>` when [direct]), creating any needed subfolders. A same-size file is skipped.
     * In a [direct] tree an existing different file is replaced; elsewhere a new document is
     * created beside it.
     */
    private suspend fun restoreToTree(
        tree: Uri,
        entry: BackupEntry,
        direct: Boolean = false,
        onBytes: (Long) -> Unit = {},
    ): Boolean {
        // A direct tree is the folder the system picker handed over; its content belongs at the
        // tree's root, un-nested.
        val rel = if (direct) entry.path else "${BackupSets.label(entry.set)}/${entry.path}"
        val segments = rel.split('/').filter { it.isNotEmpty() }
        var parentId = DocumentsContract.getTreeDocumentId(tree)
        for (dir in segments.dropLast(1)) {
            val found = findChild(tree, parentId, dir)
            parentId =
                if (found != null && found.second) {
                    found.first
                } else {
                    DocumentsContract.createDocument(
                        resolver,
                        DocumentsContract.buildDocumentUriUsingTree(tree, parentId),
                        DocumentsContract.Document.MIME_TYPE_DIR,
                        dir,
                    )?.let { DocumentsContract.getDocumentId(it) } ?: throw IOException("Cannot create folder $dir")
                }
        }
        val name = segments.last()
        val existing = findChild(tree, parentId, name)
        when {
            existing != null && !existing.second && existing.third == entry.size -> return false
            existing != null && direct && !existing.second -> {
                // Stage first, then replace: a failed write must not destroy the file it
                // meant to put back in its place.
                val tmp =
                    DocumentsContract.createDocument(
                        resolver,
                        DocumentsContract.buildDocumentUriUsingTree(tree, parentId),
                        "application/octet-stream",
                        "$name.strata-tmp",
                    ) ?: throw IOException("Cannot create $name")
                try {
                    resolver.openOutputStream(tmp, "w")?.use { runBlockingFetch(entry, it, onBytes) }
                        ?: throw IOException("Cannot write $name")
                    if (!DocumentsContract.deleteDocument(
                            resolver,
                            DocumentsContract.buildDocumentUriUsingTree(tree, existing.first),
                        )
                    ) {
                        throw IOException("Cannot replace $name")
                    }
                } catch (e: Exception) {
                    runCatching { DocumentsContract.deleteDocument(resolver, tmp) }
                    throw e
                }
                if (DocumentsContract.renameDocument(resolver, tmp, name) == null) {
                    // The bytes are intact under the temporary name; do not claim success, but
                    // do not destroy recovered data either.
                    throw IOException("Restored $name is saved as $name.strata-tmp; rename it")
                }
            }
            else -> {
                val file =
                    DocumentsContract.createDocument(
                        resolver,
                        DocumentsContract.buildDocumentUriUsingTree(tree, parentId),
                        entry.mime ?: "application/octet-stream",
                        name,
                    ) ?: throw IOException("Cannot create $name")
                try {
                    resolver.openOutputStream(file, "w")?.use { runBlockingFetch(entry, it, onBytes) }
                        ?: throw IOException("Cannot write $name")
                } catch (e: Exception) {
                    runCatching { DocumentsContract.deleteDocument(resolver, file) }
                    throw e
                }
            }
        }
        return true
    }

    /** Looks up [name] under [parentId]: its document id, whether it is a folder, and its size (-1 if unknown). */
    private fun findChild(
        tree: Uri,
        parentId: String,
        name: String,
    ): Triple<String, Boolean, Long>? {
        val uri = DocumentsContract.buildChildDocumentsUriUsingTree(tree, parentId)
        resolver.query(
            uri,
            arrayOf(
                DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_MIME_TYPE,
                DocumentsContract.Document.COLUMN_SIZE,
            ),
            null,
            null,
            null,
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                if (cursor.getString(1) == name) {
                    return Triple(
                        cursor.getString(0),
                        cursor.getString(2) == DocumentsContract.Document.MIME_TYPE_DIR,
                        if (cursor.isNull(3)) -1 else cursor.getLong(3),
                    )
                }
            }
        }
        return null
    }

    /**
     * Fetches [entry] into `files/restore/archives/<set>-<name>`, replacing an earlier copy.
     */
    private suspend fun restoreToArchive(
        entry: BackupEntry,
        onBytes: (Long) -> Unit,
    ): File {
        val dir = File(context.filesDir, "restore/archives").apply { mkdirs() }
        val archive = File(dir, "${entry.set}-${entry.path.substringAfterLast('/')}")
        // Fetch into a temporary and promote only on success, so a failed re-restore keeps
        // the prior good archive.
        val part = File(dir, "${archive.name}.part")
        try {
            part.outputStream().use { runBlockingFetch(entry, it, onBytes) }
            if (archive.exists()) archive.delete()
            if (!part.renameTo(archive)) throw IOException("Cannot keep ${archive.name}")
        } catch (e: Exception) {
            part.delete()
            throw e
        }
        return archive
    }

    /** Fetches [entry] to a private cache file. */
    private suspend fun restoreToCache(
        entry: BackupEntry,
        onBytes: (Long) -> Unit,
    ): File {
        val dir = File(context.cacheDir, "strata_restore").apply { mkdirs() }
        val out = File(dir, entry.path.substringAfterLast('/'))
        try {
            out.outputStream().use { runBlockingFetch(entry, it, onBytes) }
        } catch (e: Exception) {
            out.delete()
            throw e
        }
        return out
    }
}
