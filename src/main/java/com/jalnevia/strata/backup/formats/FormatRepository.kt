/*
 * Backs up source files into one folder per device on a RepoStorage, either as a mirror or as one
 * zip or tar.gz archive per run, and reads both back for listing and restore. A mirror is one
 * stored object per file plus a JSON index that is rewritten as the run goes. An archive carries
 * its JSON header as its final member. listDevices reads each folder's mirror document or archive
 * headers and fills folderById, which listSnapshots, readEntries and copy then use. Headers are
 * cached in memory and on disk, keyed by folder, name and size. copy checks size and SHA-256 while
 * streaming; zip members are reached through a cached central directory or a forward-only Cursor.
 * backup totals the sources, picks the folder with deviceFolder, then runs writeMirror or
 * writeArchive; close() drops the cursor and the zip index.
 */
package com.jalnevia.strata.backup.formats

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.jalnevia.strata.backup.AtomicFiles
import com.jalnevia.strata.backup.BackupEntry
import com.jalnevia.strata.backup.BackupPaths
import com.jalnevia.strata.backup.BackupProgress
import com.jalnevia.strata.backup.BackupRunResult
import com.jalnevia.strata.backup.BackupSource
import com.jalnevia.strata.backup.DeviceInfo
import com.jalnevia.strata.backup.DeviceRecord
import com.jalnevia.strata.backup.EntryContent
import com.jalnevia.strata.backup.EntryError
import com.jalnevia.strata.backup.NameRefusedException
import com.jalnevia.strata.backup.RepoCorruptException
import com.jalnevia.strata.backup.RepoCrypto
import com.jalnevia.strata.backup.RepoFile
import com.jalnevia.strata.backup.RepoStorage
import com.jalnevia.strata.backup.SnapshotIds
import com.jalnevia.strata.backup.SnapshotReader
import com.jalnevia.strata.backup.SnapshotStats
import com.jalnevia.strata.backup.SnapshotSummary
import com.jalnevia.strata.backup.SourceItem
import com.jalnevia.strata.backup.str
import com.jalnevia.strata.data.ScdcChunker
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.CRC32
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import java.util.zip.ZipInputStream
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Reads and writes the folder-per-device backup formats. Each device folder
 * holds either a mirror (one stored file per entry plus `strata-mirror.json`)
 * or snapshot archives (zip or tar.gz, each carrying `strata-snapshot.json`).
 * The `strata` format belongs to [PortableRepository] and is refused here.
 */
class FormatRepository(
    internal val storage: RepoStorage,
    format: String,
    private val cacheDir: File?,
    private val retention: Int = 30,
    private val clock: () -> Long = { System.currentTimeMillis() },
) : SnapshotReader, EntryContent, Closeable {

    /** The backup format this repository reads and writes. */
    val format: String = BackupFormats.normalize(format)

    // The check runs on the normalized value, so any spelling that BackupFormats.normalize maps to
    // "strata" is refused at construction with IllegalArgumentException.
    init {
        require(this.format != "strata") {
            "the strata format is a PortableRepository"
        }
    }

    override val description: String get() = storage.description

    fun checkAvailable() = storage.checkAvailable()

    /** Parses a JSON object; anything unreadable gives null. */
    private fun parse(bytes: ByteArray?): JsonObject? = bytes?.let {
        // Bytes are decoded as UTF-8. Valid JSON that is not an object, such as an array or a
        // number, also gives null, because asJsonObject throws inside runCatching.
        runCatching { JsonParser.parseString(String(it, Charsets.UTF_8)).asJsonObject }.getOrNull()
    }

    // Gives null whenever storage.read gives null or the stored text is not a JSON object, so
    // callers cannot tell a missing mirror from a damaged one.
    fun mirrorDoc(folder: String): JsonObject? = parse(storage.read("$folder/strata-mirror.json"))

    // Keeps only plain files whose name archiveFormatOf recognizes and sorts them by name,
    // descending. folderOwner, listDevices and applyRetention treat the first one as the newest,
    // so archive names must sort in snapshot order.
    fun archives(folder: String): List<RepoFile> =
        storage.list(folder)
            .filter { !it.isDir && FormatLayout.archiveFormatOf(it.name) != null }
            .sortedByDescending { it.name }

    // In-memory header cache keyed "folder/name/size". Because the size is in the key, an archive
    // replaced by one of a different size is read again, while one of the same size is served from
    // the cache.
    private val docs = ConcurrentHashMap<String, JsonObject>()

    /** Local cache file for an archive's parsed header, keyed by folder, name and size. */
    private fun docCacheFile(folder: String, file: RepoFile): File? {
        // With no cacheDir, the disk cache is off and only the in-memory map is used.
        val dir = cacheDir ?: return null
        // The first 16 hex characters of the folder name's SHA-256 give a fixed-length directory
        // name, whatever characters the folder name holds.
        val key = RepoCrypto.sha256Hex(folder.toByteArray()).take(16)
        return File(dir, "format-docs/$key/${file.name}.${file.size}.json")
    }

    // Looks in memory first, then in the disk cache, and only then opens the archive. A header
    // read from the archive is stored in both caches. It gives null for an unknown format, a
    // missing header member or an IOException; other exceptions propagate.
    fun archiveDoc(folder: String, file: RepoFile): JsonObject? {
        val key = "$folder/${file.name}/${file.size}"
        docs[key]?.let { return it }
        // A cache file counts only if it parses. A damaged one falls through to reading the
        // archive, and is then overwritten.
        docCacheFile(folder, file)?.takeIf { it.isFile }?.readBytes()
            ?.let { parse(it) }?.let {
                docs[key] = it
                return it
            }

        val path = "$folder/${file.name}"
        // An archive cut short or damaged has no readable header either, and gives null.
        val doc = try {
            when (FormatLayout.archiveFormatOf(file.name)) {
                "zip" -> readZipDoc(path)
                "tar.gz" -> readTarDoc(path)
                else -> null
            }
        } catch (e: IOException) {
            null
        } ?: return null

        docs[key] = doc
        // The disk write is best-effort, and a failure leaves only the in-memory entry.
        docCacheFile(folder, file)?.let { cache ->
            runCatching {
                AtomicFiles.write(cache, doc.toString().toByteArray())
            }
        }
        return doc
    }

    // Uses random access when storage.openRandom gives a handle, and otherwise streams the
    // archive. writeArchive adds the header as the final member, so the streaming path reads
    // through every member before it reaches the header.
    private fun readZipDoc(path: String): JsonObject? {
        // A seekable store finds the header through the central directory.
        storage.openRandom(path)?.let { random ->
            return random.use {
                // If there is no header member, this gives null; use still closes the handle.
                val member = ZipIndex.read(it)["strata-snapshot.json"] ?: return null
                ZipIndex.open(it, member).use { input -> parse(input.readBytes()) }
            }
        }
        // A null input stream means the archive cannot be opened, and no header is returned.
        val input = storage.openInput(path) ?: return null
        return ZipInputStream(BufferedInputStream(input, BUFFER)).use { zip ->
            var entry = zip.nextEntry
            while (entry != null) {
                if (entry.name == "strata-snapshot.json") return parse(zip.readBytes())
                entry = zip.nextEntry
            }
            null
        }
    }

    // Tar has no index, so the whole gzip stream is decompressed up to the header. Only a regular
    // file entry with exactly that name counts.
    private fun readTarDoc(path: String): JsonObject? {
        val input = storage.openInput(path) ?: return null
        return GZIPInputStream(BufferedInputStream(input, BUFFER), BUFFER).use { gzip ->
            val reader = TarReader(gzip)
            var entry = reader.next()
            while (entry != null) {
                if (entry.isFile && entry.name == "strata-snapshot.json") {
                    return parse(reader.stream().readBytes())
                }
                entry = reader.next()
            }
            null
        }
    }

    /** Local state file remembering the chosen device folder. */
    private fun stateFile(): File? = cacheDir?.let { File(it, "format-state.json") }

    // Once set, this is returned for every DeviceInfo passed to this instance, so one instance
    // serves one device folder.
    private var memoryFolder: String? = null

    // --- per-device folder naming -----------------------------------

    /**
     * Folder name for a device: remembered in memory or in the local state
     * file, otherwise the first name derived from the device name that is
     * free or already holds this device.
     */
    fun deviceFolder(device: DeviceInfo): String {
        // The remembered folder skips the search below, and so does one read from the state file,
        // which is reused for any device.
        memoryFolder?.let { return it }
        val file = stateFile()
        parse(file?.takeIf { it.isFile }?.readBytes())?.str("device_folder")?.let {
            memoryFolder = it
            return it
        }

        // The candidates are the base name, then "base (2)", "base (3)", and so on. attempt is
        // raised to 2 before the first suffix. Example: if "Tablet" holds another device's id,
        // "Tablet (2)" is tried next, and it is chosen if it is empty or already holds this id.
        val base = FormatLayout.safeFolderName(device.name)
        var folder = base
        var attempt = 1
        while (true) {
            val owner = folderOwner(folder)
            // A folder that answers "" (reserved, or its owner is unreadable) is passed over by
            // any device whose id is not empty.
            if (owner == null || owner == device.deviceId) break
            attempt++
            folder = "$base ($attempt)"
        }
        memoryFolder = folder
        // The state file is written best-effort. If the write fails, the next instance runs the
        // search again; it finds this device's folder once a backup has written its id there.
        if (file != null) {
            val state = JsonObject()
            state.addProperty("device_folder", folder)
            runCatching { AtomicFiles.write(file, state.toString().toByteArray()) }
        }
        return folder
    }

    /** Device id stored in a folder; null when the folder is free, "" when the owner is unknown. */
    private fun folderOwner(folder: String): String? {
        // A reserved name is never free. An empty listing means the folder is free.
        if (folder in FormatLayout.RESERVED) return ""
        if (storage.list(folder).isEmpty()) return null
        // The mirror document decides first. A mirror without device info marks the folder as
        // taken by an unknown owner.
        mirrorDoc(folder)?.let { return FormatLayout.device(it)?.deviceId ?: "" }
        // A non-empty folder with no recognized archive, and no mirror, counts as free.
        val newest = archives(folder).firstOrNull() ?: return null
        // Only the newest archive is asked. If its header is unreadable, the folder counts as
        // taken by an unknown owner.
        return archiveDoc(folder, newest)?.let { FormatLayout.device(it)?.deviceId } ?: ""
    }

    // --- devices -----------------------------------------------------

    override suspend fun listDevices(): List<DeviceRecord> = withContext(Dispatchers.IO) {
        // Runs on the IO dispatcher. Folders are visited in name order.
        val devices = ArrayList<DeviceRecord>()
        // Only top-level directories whose names are not reserved are treated as device folders.
        val folders = storage.list("").filter { it.isDir && it.name !in FormatLayout.RESERVED }
        for (folder in folders.sortedBy { it.name }) {
            val mirror = mirrorDoc(folder.name)
            val archives = archives(folder.name)
            // Headers are tried newest first until one reads, so a folder whose newer archives are
            // damaged may open several archives.
            val archiveHeader = archives.firstNotNullOfOrNull { archiveDoc(folder.name, it) }
            // A folder with neither a readable mirror document nor any readable archive header is
            // skipped, and gets no folderById entry.
            val info = mirror?.let { FormatLayout.device(it) }
                ?: archiveHeader?.let { FormatLayout.device(it) }
                ?: continue

            // Devices without an id get a pseudo-id from the folder name.
            val deviceId = info.deviceId.ifEmpty { "folder:${folder.name}" }
            // If two folders carry the same id, the first in name order keeps the mapping, because
            // putIfAbsent never replaces it.
            folderById.putIfAbsent(deviceId, folder.name)

            // Summaries come newest first, so lastSnapshot is the first one.
            val snapshots = summaries(folder.name, deviceId, mirror, archives)
            devices.add(
                DeviceRecord(
                    deviceId = deviceId,
                    name = info.name.ifEmpty { folder.name },
                    platform = info.platform,
                    kind = info.kind,
                    model = info.model,
                    lastSnapshot = snapshots.firstOrNull(),
                    snapshotCount = snapshots.size,
                ),
            )
        }
        devices
    }

    /** Snapshots of one device folder, newest first. */
    private fun summaries(
        folder: String,
        deviceId: String,
        mirror: JsonObject?,
        archives: List<RepoFile>,
    ): List<SnapshotSummary> {
        // The mirror, if there is one, is listed next to the archives under its own summary.
        val result = ArrayList<SnapshotSummary>()
        mirror?.let { result.add(FormatLayout.mirrorSummary(it, deviceId)) }
        for (file in archives) {
            // Archives whose names give no snapshot id are left out of the list.
            val id = FormatLayout.snapshotIdOf(file.name) ?: continue
            val doc = archiveDoc(folder, file)
            result.add(
                if (doc != null) {
                    FormatLayout.archiveSummary(doc, deviceId, id)
                } else {
                    // No readable header: the archive is still listed, and
                    // selecting it fails explicitly.
                    SnapshotSummary(
                        snapshotId = id,
                        deviceId = deviceId,
                        status = "failed",
                        trigger = "manual",
                        startedAt = "",
                        finishedAt = null,
                        files = 0,
                        bytes = file.size,
                        sets = emptyList(),
                    )
                },
            )
        }
        // startedAt is compared as a string. A placeholder with an empty startedAt therefore sorts
        // after every dated snapshot.
        return result.sortedByDescending { it.startedAt }
    }

    // On a cache miss, listDevices rescans every folder and refills folderById. If the id is still
    // missing, the device is unknown.
    private suspend fun folderOf(deviceId: String): String? {
        folderById[deviceId]?.let { return it }
        listDevices()
        return folderById[deviceId]
    }

    // Maps each device id, or "folder:" pseudo-id, to its folder name. Only listDevices fills it.
    private val folderById = ConcurrentHashMap<String, String>()

    override suspend fun listSnapshots(deviceId: String): List<SnapshotSummary> =
        withContext(Dispatchers.IO) {
            // An unknown device gives an empty list here, while readEntries and copy throw
            // instead.
            val folder = folderOf(deviceId) ?: return@withContext emptyList()
            summaries(folder, deviceId, mirrorDoc(folder), archives(folder))
        }

    // --- reading -------------------------------------------------------

    private val archiveFiles = ConcurrentHashMap<String, RepoFile>()

    // Caches the snapshot-to-file lookup, so repeated copies from one snapshot list the folder
    // only once.
    private fun archiveFile(folder: String, snapshotId: String): RepoFile? {
        val key = "$folder/$snapshotId"
        archiveFiles[key]?.let { return it }
        val file = archives(folder).firstOrNull { FormatLayout.snapshotIdOf(it.name) == snapshotId }
            ?: return null
        archiveFiles[key] = file
        return file
    }

    override suspend fun readEntries(
        deviceId: String,
        snapshotId: String,
        set: String?,
    ): List<BackupEntry> = withContext(Dispatchers.IO) {
        // The snapshot id "mirror" selects the mirror document, and any other id selects an
        // archive. A null set returns every entry.
        val folder = folderOf(deviceId)
            ?: throw FileNotFoundException("No backup of that device on $description")
        val doc = if (snapshotId == "mirror") {
            mirrorDoc(folder)
        } else {
            archiveFile(folder, snapshotId)?.let { archiveDoc(folder, it) }
        } ?: throw FileNotFoundException("Snapshot $snapshotId is not on $description")
        FormatLayout.entries(doc).filter { set == null || it.set == set }
    }

    override suspend fun copy(
        deviceId: String,
        snapshotId: String,
        entry: BackupEntry,
        out: OutputStream,
        onBytes: (Long) -> Unit,
    ) {
        withContext(Dispatchers.IO) {
            val folder = folderOf(deviceId)
                ?: throw FileNotFoundException("No backup of that device on $description")
            // The same memberName mapping is used when writing, so the lookup names match the
            // stored names.
            val member = FormatLayout.memberName(entry.set, entry.path)

            // Mirror: one stored object per file, opened directly.
            if (snapshotId == "mirror") {
                val input = storage.openInput("$folder/$member")
                    ?: throw FileNotFoundException("$member is missing from $description")
                return@withContext input.use { verifiedCopy(it, entry, out, onBytes) }
            }

            val archive = archiveFile(folder, snapshotId)
                ?: throw FileNotFoundException("Snapshot $snapshotId is not on $description")
            val path = "$folder/${archive.name}"

            // Seekable store + ZIP: the central directory (cached for the
            // last archive) locates the member directly.
            val format = FormatLayout.archiveFormatOf(archive.name)
                ?: throw FileNotFoundException(path)
            // If openRandom gives null, this block is skipped and the archive is read sequentially
            // below.
            if (format == "zip") {
                storage.openRandom(path)?.use { random ->
                    val tocOwner = zipIndexPath == path
                    val index = (if (tocOwner) zipIndex else null)
                        ?: ZipIndex.read(random).also {
                            zipIndex = it
                            zipIndexPath = path
                        }
                    // A missing member throws here rather than falling back to a sequential scan.
                    val memberEntry = index[member]
                        ?: throw FileNotFoundException("$member is not in ${archive.name}")
                    return@withContext ZipIndex.open(random, memberEntry)
                        .use { verifiedCopy(it, entry, out, onBytes) }
                }
            }

            // Otherwise walk the archive sequentially, keeping a cursor so
            // members read in archive order need only one pass.
            val input = memberStream(path, format, member)
            // The stream returned here belongs to the cursor and must not be read after the next
            // memberStream call.
            verifiedCopy(input, entry, out, onBytes)
        }
    }

    // A one-entry cache of the last zip central directory read, together with its path. close()
    // clears both.
    private var zipIndex: Map<String, ZipMember>? = null
    private var zipIndexPath: String? = null

    // Bytes reach out before they are checked, so on a mismatch the caller has already received
    // them. The RepoCorruptException is the only sign that they are bad.
    private fun verifiedCopy(
        input: InputStream,
        entry: BackupEntry,
        out: OutputStream,
        onBytes: (Long) -> Unit,
    ) {
        val hash = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(BUFFER)
        var total = 0L
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            // A zero-byte read is skipped so that onBytes is called only with real progress.
            if (read == 0) continue
            hash.update(buffer, 0, read)
            out.write(buffer, 0, read)
            total += read
            onBytes(read.toLong())
        }
        // A member that does not match its recorded size and hash is never
        // delivered as restored.
        if (total != entry.size || !ScdcChunker.hex(hash.digest()).equals(entry.sha256, ignoreCase = true)) {
            throw RepoCorruptException("${entry.path} does not match its SHA-256 (got $total bytes)")
        }
    }

    // The open cursor is reused only for the same path while it has not ended. Seeking forward
    // either finds the member or runs to the end and gives null, and a fresh pass then starts from
    // the top. Example: with members A, B, C, reading C then A finds C, runs out looking for A,
    // then reopens and finds A.
    private fun memberStream(path: String, archiveFormat: String, name: String): InputStream {
        cursor?.takeIf { it.path == path && !it.ended }?.seek(name)?.let { return it }
        // The member lies behind the cursor, or another archive is open: start over.
        cursor?.close()
        val fresh = Cursor(path, archiveFormat)
        cursor = fresh
        return fresh.seek(name)
            ?: throw FileNotFoundException("$name is not in $path")
    }

    // The one forward-only reader shared by copy calls. Each new archive, or each member behind
    // the cursor, replaces it.
    private var cursor: Cursor? = null

    /** Forward-only reader over one archive's members. */
    internal inner class Cursor(val path: String, private val archiveFormat: String) : Closeable {
        private val raw: InputStream = storage.openInput(path)
            ?: throw FileNotFoundException("$path is missing from $description")
        internal val zip: ZipInputStream? =
            if (archiveFormat == "zip") ZipInputStream(BufferedInputStream(raw, BUFFER)) else null
        private val tar: TarReader? =
            if (archiveFormat == "tar.gz") {
                TarReader(GZIPInputStream(BufferedInputStream(raw, BUFFER), BUFFER))
            } else {
                null
            }
        /**
         * Once the end is reached this stays true, so a Cursor is never rewound and a new one is
         * needed.
         */
        var ended = false
            private set

        /**
         * Entries before the match are skipped and cannot be read again. The returned stream is
         * valid only until the next seek moves the reader on.
         */
        fun seek(name: String): InputStream? {
            while (!ended) {
                val zipReader = zip
                if (zipReader != null) {
                    val e = zipReader.nextEntry
                    if (e == null) {
                        ended = true
                        continue
                    }
                    if (e.name == name) {
                        // Reads the current entry; closing it leaves the archive open.
                        return object : InputStream() {
                            override fun read(): Int = zipReader.read()

                            override fun read(b: ByteArray, off: Int, len: Int): Int = zipReader.read(b, off, len)
                        }
                    }
                    continue
                }
                // Only regular file entries match in tar; directories and other entry kinds are
                // skipped.
                val reader = tar!!
                val e = reader.next()
                if (e == null) {
                    ended = true
                    continue
                }
                if (e.isFile && e.name == name) return reader.stream()
            }
            return null
        }

        /**
         * Close failures are ignored so that closing a cursor never throws.
         */
        override fun close() {
            runCatching { zip?.close() }
            runCatching { raw.close() }
        }
    }

    // The header caches are kept. The repository stays usable, and the next copy reopens what it
    // needs.
    override fun close() {
        cursor?.close()
        cursor = null
        zipIndex = null
        zipIndexPath = null
    }

    // --- backup (format → remote layout) -------------------------------

    private class Scan(val size: Long, val sha256: String, val crc: Long)

    // --- source access -----------------------------------------------------

    /**
     * Opens a source file, turning any failure to open it into a
     * [SourceFailure] so one broken file does not abort the whole run.
     * Cancellation passes through.
     */
    private fun openSource(item: SourceItem): InputStream = try {
        /**
         * item.open() runs inside the try, so failures to open, and read failures later through
         * SourceStream, both arrive as SourceFailure. The backup loops catch it per file.
         */
        SourceStream(item.open())
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        throw SourceFailure(e)
    }

    /** Marks a source-side read failure as opposed to a storage-side one. */
    internal class SourceFailure(cause: Throwable) :
        IOException(cause.message ?: cause.javaClass.simpleName, cause)

    /** Reports read failures of the source as [SourceFailure]. */
    private class SourceStream(private val inner: InputStream) : InputStream() {
        override fun read(): Int = wrap { inner.read() }

        override fun read(b: ByteArray, off: Int, len: Int): Int = wrap { inner.read(b, off, len) }

        /**
         * Only reads are wrapped. Write failures on the storage side stay plain exceptions and
         * fail the run instead of one file.
         */
        private inline fun <T> wrap(block: () -> T): T = try {
            block()
        } catch (e: IOException) {
            throw SourceFailure(e)
        } catch (e: RuntimeException) {
            throw SourceFailure(e)
        }

        /**
         * Close failures are ignored, and the empty let makes the override return Unit.
         */
        override fun close() = runCatching { inner.close() }.let { }
    }

    // Returns the whole content only if it stays within limit, and gives null once it grows past
    // limit. The caller then reads the file again on the streaming path. Example: a file listed at
    // 5 MiB that has grown to 9 MiB gives null after just over 8 MiB has been read.
    private fun readSmall(item: SourceItem, limit: Int): ByteArray? {
        openSource(item).use { input ->
            val out = ByteArrayOutputStream(maxOf(0L, minOf(item.size, limit.toLong())).toInt())
            val buffer = ByteArray(BUFFER)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                out.write(buffer, 0, read)
                if (out.size() > limit) return null // grew since listed: stream instead
            }
            return out.toByteArray()
        }
    }

    // A full read pass that gives the size, SHA-256 and CRC32. It is used where a format needs the
    // size or the CRC before the data.
    private fun scan(item: SourceItem): Scan {
        val hash = MessageDigest.getInstance("SHA-256")
        val crc = CRC32()
        val buffer = ByteArray(BUFFER)
        var total = 0L
        openSource(item).use { input ->
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                hash.update(buffer, 0, read)
                crc.update(buffer, 0, read)
                total += read
            }
        }
        return Scan(total, ScdcChunker.hex(hash.digest()), crc.value)
    }

    /** Copies a source file to [out], returning its size and SHA-256. */
    internal fun stream(
        item: SourceItem,
        out: OutputStream,
        onBytes: (Long) -> Unit,
    ): Pair<Long, String> {
        // out is not closed here. Write failures on the storage side propagate unwrapped.
        val hash = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(BUFFER)
        var total = 0L
        openSource(item).use { input ->
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                hash.update(buffer, 0, read)
                out.write(buffer, 0, read)
                total += read
                onBytes(read.toLong())
            }
        }
        return total to ScdcChunker.hex(hash.digest())
    }

    // A blank or missing message falls back to the exception's simple class name.
    private fun describe(error: Throwable): String =
        error.message?.takeIf { it.isNotBlank() } ?: error.javaClass.simpleName

    /**
     * Backs up all sources in this repository's format: an update of the
     * device's mirror or a new snapshot archive.
     */
    suspend fun backup(
        device: DeviceInfo,
        sources: List<BackupSource>,
        trigger: String,
        onProgress: (BackupProgress) -> Unit = {},
    ): BackupRunResult = withContext(Dispatchers.IO) {

        // An initial report goes out in the PREPARING phase before storage is checked.
        val run = Run(device, trigger, onProgress)
        run.report()

        val planned = ArrayList<Pair<BackupSource, List<SourceItem>>>()
        try {
            storage.checkAvailable()
            run.phase = BackupProgress.Phase.SCANNING
            run.report()
            // A source that cannot list its items is recorded as an error and left out of planned.
            // The other sources still run.
            for (source in sources) {
                run.set = source.set
                try {
                    val items = source.items()
                    planned.add(source to items)
                    run.filesTotal += items.size
                    // Negative listed sizes count as zero in the byte total.
                    run.bytesTotal += items.sumOf { it.size.coerceAtLeast(0) }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    run.errors.add(EntryError(source.set, "", "Could not read this set: ${describe(e)}"))
                }
                run.report()
            }

            // The folder is chosen only after scanning, so a run whose sources all fail still
            // names a folder.
            val folder = deviceFolder(device)
            return@withContext if (format == "mirror") {
                writeMirror(folder, run, planned)
            } else {
                writeArchive(folder, run, planned)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any failure other than cancellation, from checking storage to writing, becomes a
            // "failed" result carrying the fatal error instead of being thrown.
            run.result(null, "failed", e)
        }
    }

    // Holds the counters and the entry list for one run, shared by backup, valid, the writers,
    // zipItem and tarItem.
    internal inner class Run(
        val device: DeviceInfo,
        val trigger: String,
        val onProgress: (BackupProgress) -> Unit,
    ) {

        /**
         * Milliseconds from the injected clock; both the result and the stats measure duration
         * from this.
         */
        val started = clock()
        val errors = ArrayList<EntryError>()
        val entries = ArrayList<BackupEntry>()
        var phase = BackupProgress.Phase.PREPARING
        var set: String? = null
        var filesDone = 0
        var filesTotal = 0
        var bytesDone = 0L
        var bytesTotal = 0L
        var written = 0L
        var reused = 0L
        private var lastReport = 0L

        /**
         * A call that is not forced is dropped if the last report went out less than 250 ms ago,
         * measured with nanoTime. A forced call always reports.
         */
        fun report(force: Boolean = true) {
            val now = System.nanoTime()
            if (!force && now - lastReport < 250_000_000L) return
            lastReport = now
            onProgress(
                BackupProgress(
                    phase, set, filesDone, filesTotal, bytesDone, bytesTotal, written,
                ),
            )
        }

        /**
         * bytes is the sum of entry sizes, which includes reused files, while uploadedBytes counts
         * only bytes actually written.
         */
        fun stats() = SnapshotStats(
            files = entries.size.toLong(),
            bytes = entries.sumOf { it.size },
            uploadedBytes = written,
            reusedBytes = reused,
            durationS = (clock() - started) / 1000.0,
        )

        /**
         * Any recorded error makes the run "partial", including skipped paths and sources that
         * could not be read.
         */
        fun status(): String = if (errors.isEmpty()) "complete" else "partial"

        fun result(
            summary: SnapshotSummary?,
            status: String,
            fatal: Throwable?,
        ): BackupRunResult {
            // A fatal error is added as one more error under the current set, with an empty path.
            val all = if (fatal != null) {
                errors + EntryError(set ?: "", "", describe(fatal))
            } else {
                errors.toList()
            }
            return BackupRunResult(
                summary = summary,
                status = status,
                files = entries.size.toLong(),
                bytes = entries.sumOf { it.size },
                uploadedBytes = written,
                reusedBytes = reused,
                errors = all,
                fatal = fatal,
                durationS = (clock() - started) / 1000.0,
            )
        }
    }

    /** Validates and de-duplicates source paths; invalid ones become reports. */
    private fun valid(run: Run, items: List<SourceItem>): List<SourceItem> {
        // seen is local to each call, so the same path may appear in different sources. Only the
        // first occurrence within one list is kept.
        val seen = HashSet<String>()
        return items.filter { item ->
            when {
                // Invalid paths are reported before duplicates are checked. Skipped items still
                // count in filesDone, so progress reaches the total.
                !BackupPaths.isValid(item.path) -> {
                    run.errors.add(EntryError(item.set, item.path, "Invalid path"))
                    run.filesDone++
                    false
                }
                !seen.add(item.path) -> {
                    run.errors.add(
                        EntryError(
                            item.set,
                            item.path,
                            "Two files share this path; the second was skipped",
                        ),
                    )
                    run.filesDone++
                    false
                }
                else -> true
            }
        }
    }

    private suspend fun writeMirror(
        folder: String,
        run: Run,
        planned: List<Pair<BackupSource, List<SourceItem>>>,
    ): BackupRunResult {
        // Previous state decides incremental reuse: a file whose mtime and
        // size match is not rewritten.
        val previous = LinkedHashMap<String, BackupEntry>()
        mirrorDoc(folder)?.let { doc ->
            for (entry in FormatLayout.entries(doc)) {
                // The key joins set and path with a NUL character.
                previous["${entry.set}\u0000${entry.path}"] = entry
            }
        }

        // current starts as a copy of the previous document, and nothing is removed from it.
        // Entries from earlier runs whose files are no longer offered stay in the mirror document.
        val current = LinkedHashMap(previous)

        /** Writes the mirror document atomically; reuse must see a whole document. */
        fun save(status: String) {
            // Writes every entry in current, not only this run's entries.
            val doc = FormatLayout.mirrorDocument(run.device, clock(), status, current.values)
            storage.writeAtomic("$folder/strata-mirror.json", doc.toString().toByteArray())
        }

        run.phase = BackupProgress.Phase.BACKING_UP

        var done = 0
        try {
        for ((source, items) in planned) {
            run.set = source.set
            for (item in valid(run, items)) {
                // Cancellation thrown here is caught by the outer catch, which saves the document
                // and rethrows.
                currentCoroutineContext().ensureActive()
                val key = "${item.set}\u0000${item.path}"
                val existing = previous[key]
                // A previous entry is reused when the sizes are equal and the mtimes differ by
                // less than 0.0005 s. Example: 12.3450 and 12.3453 differ by 0.0003 and are
                // reused; 12.3460 differs by 0.0010 and is written again. A reused entry is
                // neither reread nor rehashed.
                if (existing != null &&
                    existing.size == item.size &&
                    abs(existing.mtime - item.mtime) < MTIME_TOLERANCE
                ) {
                    run.entries.add(existing)
                    run.reused += existing.size
                    run.bytesDone += existing.size
                } else {
                    val target = "$folder/${FormatLayout.memberName(item.set, item.path)}"
                    // The file is written under a staging name and moved onto the target only
                    // after a complete copy. A failed write therefore never replaces the previous
                    // good copy.
                    val nameTemp = "$target.strata-tmp"
                    try {
                        // use closes the output before the move, so the object is complete when it
                        // is moved.
                        val (size, sha256) = storage.openOutput(nameTemp, item.size)
                            .use { stream(item, it) { n -> run.bytesDone += n; run.written += n } }
                        storage.move(nameTemp, target)
                        val entry = BackupEntry(
                            item.set,
                            item.path,
                            size,
                            item.mtime,
                            sha256,
                            emptyList(),
                            item.mime,
                        )
                        // Updating current lets the next save, partial or final, include this
                        // file.
                        current[key] = entry
                        run.entries.add(entry)
                        // The mirror document is saved every MIRROR_SAVE_EVERY new files.
                        if (++done >= MIRROR_SAVE_EVERY) {
                            save("partial")
                            done = 0
                        }
                    } catch (failure: SourceFailure) {
                        // The object is only published on success; the staging
                        // object is our own and disposable.
                        runCatching { storage.delete(nameTemp) }
                        // Only source read failures and refused names are handled per file. Any
                        // other exception reaches the outer catch and ends the run.
                        run.errors.add(EntryError(item.set, item.path, describe(failure.cause ?: failure)))
                    } catch (refused: NameRefusedException) {
                        runCatching { storage.delete(nameTemp) }
                        run.errors.add(EntryError(item.set, item.path, describe(refused)))
                    }
                }
                // filesDone also counts failed and reused files.
                run.filesDone++
                run.report(force = false)
            }
        }
        } catch (error: Exception) {
            // Keep what was written so far reusable, even while the job is
            // being cancelled, then let the error surface.
            withContext(NonCancellable) {
                // Save failures are ignored here, so the original error is the one that surfaces.
                runCatching { save("partial") }
            }
            throw error
        }

        run.phase = BackupProgress.Phase.FINISHING
        run.report()
        val status = run.status()
        // The final save records the run's real status in place of "partial".
        save(status)

        // files and bytes cover only this run's entries, reused ones included. The saved document
        // can also hold older entries.
        val summary = SnapshotSummary(
            snapshotId = "mirror",
            deviceId = run.device.deviceId,
            status = status,
            trigger = run.trigger,
            startedAt = SnapshotIds.iso(run.started),
            finishedAt = SnapshotIds.iso(clock()),
            files = run.entries.size.toLong(),
            bytes = run.entries.sumOf { it.size },
            sets = FormatLayout.setTotals(planned.map { it.first.set }, run.entries),
        )
        return run.result(summary, status, null)
    }

    private suspend fun writeArchive(
        folder: String,
        run: Run,
        planned: List<Pair<BackupSource, List<SourceItem>>>,
    ): BackupRunResult {
        // Partial archives older than an hour are left over from runs that
        // did not finish; younger ones are left alone.
        val stale = clock() - STALE_PARTIAL_MS
        // A partial is deleted only if its modifiedMs is at least 1 and older than the cutoff, so
        // a time of 0 is never deleted. Example: with the clock at 10,000,000 ms, the cutoff is
        // 6,400,000; a partial from 6,000,000 is deleted, and one from 7,000,000 is kept.
        storage.list(folder)
            .filter { !it.isDir && it.name.endsWith(".partial") && it.modifiedMs in 1L until stale }
            .forEach { runCatching { storage.delete("$folder/${it.name}") } }

        // The snapshot id comes from the run's start time, and the archive name from that id and
        // the format.
        val id = SnapshotIds.create(run.started)
        val archiveName = FormatLayout.archiveName(id, format)
        val partial = "$folder/${archiveName}.partial"

        // The archive is written under a partial name and moved into place
        // once complete; a failure before that discards the partial object.
        val sink = storage.openOutput(partial, run.bytesTotal + run.filesTotal * 1024L + 1024L * 1024L)
        // Once the move has happened, the catch below must not delete the partial name.
        var published = false
        try {

        // For tar.gz, data goes TarWriter → GZIP → buffer → sink. For zip, the writer writes
        // straight into the buffer.
        val archiveOut = BufferedOutputStream(sink, BUFFER)
        val gzip: GZIPOutputStream? = if (format == "tar.gz") {
            GZIPOutputStream(archiveOut, BUFFER)
        } else {
            null
        }
        val tar = gzip?.let { TarWriter(it) }
        val zip = if (format == "zip") ZipArchiveWriter(archiveOut) else null

        run.phase = BackupProgress.Phase.BACKING_UP
        for ((source, items) in planned) {
            run.set = source.set
            // A source failure drops one entry. ArchiveBrokenException and storage failures leave
            // this loop and discard the whole archive.
            for (item in valid(run, items)) {
                currentCoroutineContext().ensureActive()
                val member = FormatLayout.memberName(item.set, item.path)
                var entry: BackupEntry? = null
                try {
                    entry = if (zip != null) {
                        zipItem(zip, member, item, run)
                    } else {
                        tarItem(tar!!, member, item, run)
                    }
                } catch (failure: SourceFailure) {
                    run.errors.add(EntryError(item.set, item.path, describe(failure.cause ?: failure)))
                }
                // zipItem and tarItem return null after recording their own error, and then
                // nothing is listed.
                entry?.let { run.entries.add(it) }
                run.filesDone++
                run.report(force = false)
            }
        }

        run.phase = BackupProgress.Phase.FINISHING
        run.report()
        val status = run.status()
        val completed = clock()
        val sets = FormatLayout.setTotals(planned.map { it.first.set }, run.entries)
        // The header also carries the run's errors and stats, so a reader can see what was
        // skipped.
        val document = FormatLayout.snapshotDocument(
            format = format,
            snapshotId = id,
            device = run.device,
            startedAt = run.started,
            finishedAt = completed,
            status = status,
            trigger = run.trigger,
            sets = sets,
            entries = run.entries,
            errors = run.errors,
            stats = run.stats(),
        )

        val headerBytes = document.toString().toByteArray()
        // The header is the final member, written after every entry so that it can list them all.
        if (zip != null) {
            zip.putDeflated("strata-snapshot.json", completed) { it.write(headerBytes) }
            zip.finish()
        } else {
            tar!!.putFile("strata-snapshot.json", headerBytes.size.toLong(), completed / 1000) {
                it.write(headerBytes)
            }
            // The tar trailer goes in before gzip finishes, so the trailer is part of the
            // compressed stream.
            tar.finish()
            gzip?.finish()
        }
        // Flushing and closing before the move makes sure every buffered byte has reached storage.
        archiveOut.flush()
        sink.close()

        // Moving the partial into place is what publishes the snapshot.
        storage.move(partial, "$folder/$archiveName")
        published = true

        // Called after the move so that the listed size, and hence the cache key, matches what
        // archiveDoc will look up.
        cacheOwnDoc(folder, archiveName, document)

        // Cleanup problems never turn a successful backup into a failure.
        runCatching { applyRetention(folder) }

        return run.result(FormatLayout.archiveSummary(document, run.device.deviceId, id), status, null)
        } catch (error: Throwable) {
            // The catch covers Throwable, cancellation included. The cleanup runs under
            // NonCancellable so that it still completes during cancellation.
            if (!published) {
                withContext(NonCancellable) {
                    runCatching { sink.close() }
                    runCatching { storage.delete(partial) }
                }
            }
            throw error
        }
    }

    /** Caches the header of an archive this repository just published. */
    private fun cacheOwnDoc(folder: String, name: String, doc: JsonObject) {
        // Lists the folder to learn the stored size. If the new archive is not listed, nothing is
        // cached.
        val published = storage.list(folder).firstOrNull { it.name == name } ?: return
        docs["$folder/${published.name}/${published.size}"] = doc
        docCacheFile(folder, published)?.let { cache ->
            runCatching { AtomicFiles.write(cache, doc.toString().toByteArray()) }
        }
    }

    /** Stores one file as a ZIP member, returning its manifest entry. */
    private fun zipItem(zip: ZipArchiveWriter, member: String, item: SourceItem, run: Run): BackupEntry? {
        // mtime in seconds becomes milliseconds. Example: 12.5 becomes 12500.
        val time = (item.mtime * 1000).toLong()
        val mayCompress = RepoCrypto.mayCompress(item.path)
        // A negative listed size, or one above IN_MEMORY_MAX, skips the in-memory path. So does a
        // file that grew past the limit, which is then read again below.
        val small = if (item.size in 0L..IN_MEMORY_MAX) readSmall(item, IN_MEMORY_MAX) else null
        small?.let { bytes ->
            if (mayCompress) {
                zip.putDeflated(member, time) { it.write(bytes) }
            } else {
                // Stored members need their size and CRC up front, and the in-memory bytes give
                // both.
                zip.putStored(member, time, bytes.size.toLong(), ZipArchiveWriter.crc32(bytes)) {
                    it.write(bytes)
                }
            }
            run.written += bytes.size
            run.bytesDone += bytes.size
            return BackupEntry(
                item.set,
                item.path,
                bytes.size.toLong(),
                item.mtime,
                RepoCrypto.sha256Hex(bytes),
                emptyList(),
                item.mime,
                item.attrs,
            )
        }
        if (mayCompress) {
            // One read pass: the member is hashed while it is deflated. A
            // source failure leaves an incomplete member that is not listed.
            var failure: SourceFailure? = null
            var result: Pair<Long, String>? = null
            // The failure is caught inside the block so that putDeflated can still close the
            // member. Storage errors are not caught and pass on.
            zip.putDeflated(member, time) { out ->
                try {
                    result = stream(item, out) { n -> run.bytesDone += n; run.written += n }
                } catch (e: SourceFailure) {
                    failure = e
                }
            }
            failure?.let { f ->
                run.errors.add(
                    EntryError(
                        item.set,
                        item.path,
                        "Could not be read completely (${describe(f.cause ?: f)}); the archive's copy is incomplete and not listed",
                    ),
                )
                return null
            }
            // Without a result, no entry is listed.
            val (size, digest) = result ?: return null
            return BackupEntry(item.set, item.path, size, item.mtime, digest, emptyList(), item.mime, item.attrs)
        }
        // Large, already-compressed member: stored. The CRC is needed before
        // the data, so a first pass scans the file and a second one writes
        // it; a file that changed in between makes the archive unusable.
        val scan = scan(item)
        zip.putStored(member, time, scan.size, scan.crc) {
            val streamed = try {
                // CappedOutput keeps the member at the scanned size, so a file that grew cannot
                // write past what the header declared.
                stream(item, CappedOutput(it, scan.size)) { n -> run.bytesDone += n; run.written += n }
            } catch (failure: SourceFailure) {
                // This is thrown out of writeArchive, which fails the whole run and deletes the
                // partial archive.
                throw ArchiveBrokenException(
                    "${item.path} could not be read a second time (${describe(failure.cause ?: failure)}); run the backup again",
                )
            }
            // stream counts every byte read, including bytes CappedOutput dropped, so both a grown
            // and a shrunk file fail here.
            if (streamed.first != scan.size || streamed.second != scan.sha256) {
                throw ArchiveBrokenException("${item.path} changed while it was being archived; run the backup again")
            }
        }
        return BackupEntry(item.set, item.path, scan.size, item.mtime, scan.sha256, emptyList(), item.mime, item.attrs)
    }

    /** Copies for tar, which needs each member's size before its header. */
    private fun tarItem(tar: TarWriter, member: String, item: SourceItem, run: Run): BackupEntry? {
        // Tar times are whole seconds, so the fraction of mtime is dropped.
        val mtime = item.mtime.toLong()
        val small = if (item.size in 0L..IN_MEMORY_MAX) readSmall(item, IN_MEMORY_MAX) else null
        small?.let { bytes ->
            tar.putFile(member, bytes.size.toLong(), mtime) { it.write(bytes) }
            run.written += bytes.size
            run.bytesDone += bytes.size
            return BackupEntry(
                item.set,
                item.path,
                bytes.size.toLong(),
                item.mtime,
                RepoCrypto.sha256Hex(bytes),
                emptyList(),
                item.mime,
                item.attrs,
            )
        }
        // The scan gives the size that the tar header needs before the data.
        val scan = scan(item)
        var failure: SourceFailure? = null
        var digest: String? = null
        // The member is listed only if the writer took exactly the scanned
        // size and the bytes hash the same as in the scan.
        val offered = tar.putFile(member, scan.size, mtime) { out ->
            try {
                // digest is set only if the whole stream completes.
                digest = stream(item, out) { n -> run.bytesDone += n; run.written += n }.second
            } catch (e: SourceFailure) {
                failure = e
            }
        }
        // offered is what putFile returns, compared with the scanned size.
        if (failure == null && offered == scan.size && digest == scan.sha256) {
            return BackupEntry(item.set, item.path, scan.size, item.mtime, scan.sha256, emptyList(), item.mime, item.attrs)
        }
        val reason = failure?.let { describe(it.cause ?: it) } ?: "it changed while it was being archived"
        run.errors.add(EntryError(item.set, item.path, "The archive's copy is not usable ($reason) and is not listed"))
        return null
    }

    /** Deletes the oldest snapshot archives beyond [retention] and returns their names. */
    fun applyRetention(folder: String): List<String> {
        // This relies on archives() being newest first. Example: with retention 30 and 33
        // archives, the last 3 are deleted. Only archives count; a mirror document in the same
        // folder is untouched.
        val all = archives(folder)
        if (all.size <= retention) return emptyList()
        // Never delete the newest archive, even with a retention below 1.
        val expired = all.drop(retention.coerceAtLeast(1))
        // A failed delete throws and stops the loop. Archives deleted before it stay deleted.
        expired.forEach { storage.delete("$folder/${it.name}") }
        return expired.map { it.name }
    }

    /** Passes at most [limit] bytes through and drops the rest. */
    private class CappedOutput(
        private val target: OutputStream,
        private val limit: Long,
    ) : OutputStream() {
        /**
         * Counts every byte offered, including dropped ones, so later writes see no room left.
         */
        private var written = 0L

        override fun write(b: Int) {
            // A single byte is passed through only while under the limit.
            if (written < limit) target.write(b)
            written++
        }

        override fun write(b: ByteArray, off: Int, len: Int) {
            // Example: with limit 100, written 90 and len 64, allowed is 10 and written becomes
            // 154. Every later write gets allowed 0.
            val allowed = (limit - written).coerceIn(0, len.toLong()).toInt()
            if (allowed > 0) target.write(b, off, allowed)
            written += len
        }
    }

    companion object {
        /**
         * 64 KiB, used for every copy buffer and every stream buffer in this class.
         */
        private const val BUFFER = 64 * 1024

        /** Files up to this size are read whole into memory before they are archived. */
        const val IN_MEMORY_MAX = 8 * 1024 * 1024

        // The mirror document is saved every this many new files.
        private const val MIRROR_SAVE_EVERY = 500

        // Modification times closer than this (in seconds) count as equal.
        private const val MTIME_TOLERANCE = 0.0005

        // Partial archives older than this are treated as left over.
        private const val STALE_PARTIAL_MS = 60 * 60 * 1000L
    }
}
