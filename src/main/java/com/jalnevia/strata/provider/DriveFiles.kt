package com.jalnevia.strata.provider

import com.google.gson.JsonObject
import com.jalnevia.strata.data.BlockMapResponse
import com.jalnevia.strata.data.BlockRef
import com.jalnevia.strata.data.DriveLocation
import com.jalnevia.strata.data.FileItem
import com.jalnevia.strata.data.ScdcChunker
import com.jalnevia.strata.data.StrataApiException
import com.jalnevia.strata.data.StrataRepository
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

/**
 * File operations on one Strata drive account.
 * All paths are Strata drive paths ("" is the root).
 */
internal class DriveFiles(private val drive: DriveAccess) {
    private val repository get() = drive.repository

    // ---- listing ----

    /** Lists a directory with one /list call; the trash folder is filtered from the
     *  drive root. */
    suspend fun list(path: String): List<FileItem> {
        val entries = repository.listFiles(DriveLocation(path))
            .filterNot { path.isEmpty() && it.name == ".trash" }
        // Every fresh listing refreshes the cache, including those made by freeName and copyTree.
        drive.listings.put(path, CachedListing(entries, System.currentTimeMillis()))
        return entries
    }

    /** Cached listing newer than [maxAgeMs], else a fresh one. Failures propagate. */
    suspend fun listCached(path: String, maxAgeMs: Long = LISTING_TTL_MS): List<FileItem> {
        drive.listings.get(path)
            ?.takeIf { it.error == null && System.currentTimeMillis() - it.loadedAt < maxAgeMs }
            ?.let { return it.items }
        return list(path)
    }

    /** The entry for [path] itself (root is the drive root), or null when absent. */
    suspend fun find(path: String): FileItem? {
        // The root never appears in any listing, so its entry is synthesised as a directory.
        if (path.isEmpty()) return FileItem("", true)
        val name = DocumentIds.nameOf(path)
        // This goes through the listing cache, so the answer can be up to LISTING_TTL_MS stale.
        return listCached(DocumentIds.parentPath(path)).firstOrNull { it.name == name }
    }

    /** [name] in [parent], or [name (1)]-style numbering on collision. */
    suspend fun freeName(parent: String, name: String): String {
        // A fresh listing, not the cached one, so names created moments ago count as taken.
        val taken = list(parent).mapTo(HashSet()) { it.name }
        if (name !in taken) return name
        var number = 1
        // Numbers start at 1 and the first unused one wins.
        while (DocumentIds.numberedName(name, number) in taken) number++
        return DocumentIds.numberedName(name, number)
    }

    // ---- pending writes ----

    fun pendingWrites(): PendingWrites = PendingWrites(
        File(drive.context.filesDir, "strata_drive/${drive.accountKey}/pending_writes.json"),
    )

    // ---- reads ----

    /**
     * Opens [path] for read and returns a local file. A pending write for [path] is
     * served first; otherwise the server copy is resolved.
     */
    suspend fun openForRead(path: String): File = withContext(Dispatchers.IO) {
        // Recents are recorded here only when a pending write served the read;
        // serverCopy records them itself.
        var carried = true
        val file = pendingWrites().readThrough(path, drive.assembled) {
            // Runs only when no pending write served the read, so the flag then stays true only
            // for the pending case.
            carried = false
            serverCopy(path)
        }
        // Pending writes have no server mtime, so the local file's millisecond timestamp is
        // converted to seconds.
        if (carried) drive.recents.record(path, file.length(), file.lastModified() / 1000.0)
        file
    }

    /** Resolves or hydrates [path]'s newest server version: blockmap → assembled hit →
     *  hydrate or whole download. The offline copy serves when the server is unreachable. */
    private suspend fun serverCopy(path: String): File {
        val blockmap = try {
            drive.blocks.blockmap(path)
        } catch (e: StrataApiException) {
            // Only a 404 becomes "not found"; other API errors propagate, and the offline fallback
            // applies only to IOException.
            if (e.httpStatus == 404) throw FileNotFoundException("$path is not on the drive")
            throw e
        } catch (e: IOException) {
            // The original network error is rethrown when no offline or assembled copy exists.
            return offlineCopy(path) ?: throw e
        }
        // Without a server version, size and mtime form the key, e.g. size 4096 and mtime 12.5
        // give "4096:12.5".
        val version = blockmap.version ?: "${blockmap.size}:${blockmap.mtime}"
        // A copy already assembled for this exact version is reused without fetching blocks.
        drive.assembled.lookup(path, version)?.let {
            drive.recents.record(path, blockmap.size ?: it.length(), blockmap.mtime ?: 0.0)
            return it
        }

        val target = drive.assembled.fileFor(path, version)
        val refs = blockmap.refs()
        if (refs != null) {
            drive.hydrator.hydrate(refs, target, blockmap.size)
            // An offline-pinned path moves its pins to the new version.
            refreshPin(path, version, blockmap, refs)
        } else {
            downloadWhole(path, target, blockmap.size)
        }
        // Trimmed only after the new copy is written, so this path's fresh file is already in
        // place.
        drive.assembled.trim()
        drive.recents.record(path, blockmap.size ?: target.length(), blockmap.mtime ?: 0.0)
        return target
    }

    /** The conflict-copy base version for an open-for-write of [path]. */
    suspend fun writeBase(path: String): WriteBase = try {
        val blockmap = drive.blocks.blockmap(path)
        WriteBase(blockmap.version ?: "${blockmap.size}:${blockmap.mtime}", true)
    } catch (e: StrataApiException) {
        if (e.httpStatus != 404) throw e
        WriteBase("", false) // genuinely new file
    } catch (e: IOException) {
        WriteBase(null, true) // offline: base unknown
    }

    /**
     * Serves [path] from the pinned offline copy when every block is still cached:
     * reassemble → size check → atomic replace into the assembled area. Otherwise
     * falls back to the newest assembled copy, if any.
     */
    private fun offlineCopy(path: String): File? {
        val entry = drive.offline.get(path) ?: return drive.assembled.newest(path)
        drive.assembled.lookup(path, entry.version)?.let { return it }
        val refs = entry.refs()
        // Checked up front so a partly cached pin goes straight to the fallback.
        if (refs.any { !drive.blockCache.contains(it.sha256) }) return drive.assembled.newest(path)

        val target = drive.assembled.fileFor(path, entry.version)
        // The temporary file sits beside the target, in the same directory.
        val tmp = File(target.parentFile, target.name + ".part")
        try {
            val ok = try {
                tmp.outputStream().use { out ->
                    refs.forEach { ref ->
                        // A block evicted since the contains() probe fails the assembly,
                        // which falls back to the newest assembled copy.
                        val data = drive.blockCache.read(ref.sha256)
                            ?: throw IOException("block ${ref.sha256} was evicted")
                        out.write(data)
                    }
                }
                // A short or long assembly is never moved into place.
                if (tmp.length() == entry.size) {
                    AtomicFiles.replace(tmp, target)
                    true
                } else {
                    false
                }
            } catch (e: IOException) {
                // Any I/O failure, including an evicted block, means falling back rather than
                // failing the read.
                false
            }
            if (!ok) return drive.assembled.newest(path)
            return target
        } finally {
            // Runs on every exit, so a failed or rejected assembly leaves no .part file behind.
            tmp.delete()
        }
    }

    /** Streams [path]'s newest version straight to [target]. Used when the server gave
     *  no block map; checked against [expectedSize]. */
    @Throws(BlockIntegrityException::class, FileNotFoundException::class)
    private fun downloadWhole(path: String, target: File, expectedSize: Long?) {
        val client = repository.authedHttpClient()
        val url = (drive.session.baseUrl.trimEnd('/') + "/download.runic").toHttpUrl()
            .newBuilder()
            .addQueryParameter("path", path)
            .build()
        val tmp = File(target.parentFile, target.name + ".part")
        try {
            client.newCall(Request.Builder().url(url).get().build()).execute().use { resp ->
                if (!resp.isSuccessful) throw IOException("Download of $path failed with HTTP ${resp.code}")
                val body = resp.body ?: throw IOException("Empty download for $path")
                body.byteStream().use { input -> tmp.outputStream().use { output -> input.copyTo(output) } }
            }
            // The size is checked only when the block map reported one.
            if (expectedSize != null && tmp.length() != expectedSize)
                throw BlockIntegrityException("Downloaded ${tmp.length()} bytes of $path, expected $expectedSize")
            AtomicFiles.replace(tmp, target)
        } finally {
            tmp.delete()
        }
    }

    // ---- structure ----

    /** Commits an empty file at [path] and returns its version. */
    suspend fun createEmptyFile(path: String): String? {
        // Commit times are seconds as a Double, like the server mtimes used elsewhere.
        val now = System.currentTimeMillis() / 1000.0
        return drive.blocks.commit(
            BlockUploader.commitBody(path, 0, now, emptyList(), ifVersion = ""),
        ).version.also { drive.invalidate(DocumentIds.parentPath(path)) }
    }

    /** Creates a folder. */
    suspend fun createFolder(path: String) {
        repository.createFolder(path)
        drive.invalidate(DocumentIds.parentPath(path))
    }

    suspend fun trash(path: String) {
        repository.trashFile(path)
        afterRemoval(path)
    }

    suspend fun rename(path: String, newName: String): String {
        repository.rename(path, newName)
        val newPath = DocumentIds.childPath(DocumentIds.parentPath(path), newName)
        afterMove(path, newPath)
        return newPath
    }

    /**
     * Moves [source] into [targetParent], keeping its name (numbered on a collision).
     * [deleteSource] true is a move through /move; false is a copy of the file or
     * folder tree. Returns the new path.
     */
    suspend fun transfer(source: String, targetParent: String, deleteSource: Boolean): String {
        // For source "a/b", target "a/b/c" is rejected while "a/bc" is allowed, because of the "/"
        // suffix.
        if (targetParent == source || targetParent.startsWith("$source/"))
            throw IOException("Cannot move a folder into itself")
        val item = find(source) ?: throw FileNotFoundException("$source is not on the drive")
        // The name is chosen before the copy or move starts, so copyTree always gets a
        // collision-free target.
        val newPath = DocumentIds.childPath(targetParent, freeName(targetParent, item.name))
        if (!deleteSource) {
            copyTree(source, newPath, item.is_dir)
        } else {
            drive.blocks.move(JsonObject().apply {
                addProperty("path", source)
                addProperty("new_path", newPath)
            })
            afterMove(source, newPath)
        }
        // Runs for both copy and move, so the new subtree is never served from stale listings.
        drive.invalidateTree(newPath)
        return newPath
    }

    /** Copies a file or folder tree to a (collision-free) [target]. */
    private suspend fun copyTree(source: String, target: String, isDir: Boolean) {
        if (!isDir) return copyFile(source, target)
        // The folder is created before its children, and the recursion is depth-first.
        repository.createFolder(target)
        for (child in list(source)) copyTree(
            DocumentIds.childPath(source, child.name),
            DocumentIds.childPath(target, child.name),
            child.is_dir,
        )
    }

    /**
     * Copies one file. When the server has a block map, the target is committed from
     * the same blocks; otherwise the bytes are fetched locally and re-uploaded as a
     * new file.
     */
    private suspend fun copyFile(source: String, target: String) {
        val map = drive.blocks.blockmap(source)
        val refs = map.refs()
        if (refs != null) {
            drive.blocks.commit(
                BlockUploader.commitBody(
                    target, refs.sumOf { it.size }, map.mtime ?: (System.currentTimeMillis() / 1000.0),
                    refs, ifVersion = "",
                ),
            )
        } else {
            // serverCopy does blocking file and network work.
            val local = withContext(Dispatchers.IO) { serverCopy(source) }
            drive.uploader().upload(
                local, target, map.mtime ?: (System.currentTimeMillis() / 1000.0),
                ifVersion = "", collision = CollisionPolicy.UNIQUE_NAME,
            )
        }
    }

    private fun afterRemoval(path: String) {
        drive.recents.forget(path)
        // Offline pins for the removed path and anything beneath it go with it.
        drive.offline.under(path).forEach { drive.offline.remove(it) }
        // Runs after the entries are removed, so their hashes no longer count as referenced.
        releaseUnreferencedPins()
        drive.assembled.forget(path)
        drive.invalidateTree(path)
    }

    private fun afterMove(from: String, to: String) {
        drive.recents.rebase(from, to)
        drive.offline.rebase(from, to)
        // Both ends of a move cross different listing-cache keys.
        drive.invalidateTree(from)
        drive.invalidateTree(to)
    }

    // ---- availability ----

    /**
     * Pins [path] for offline use: fetches every block and records an offline entry.
     */
    suspend fun makeAvailableOffline(path: String) {
        withContext(Dispatchers.IO) {
            val blockmap = drive.blocks.blockmap(path)
            val version = blockmap.version ?: "${blockmap.size}:${blockmap.mtime}"
            // Without a server block map the file is chunked locally.
            val refs = blockmap.refs() ?: chunkLocally(serverCopy(path))
            // Blocks are fetched before the entry is recorded, so a failed fetch leaves no pin.
            drive.hydrator.fetchAll(refs, pinned = true)
            drive.offline.put(
                path, OfflineEntry.of(version, refs.sumOf { it.size }, blockmap.mtime ?: 0.0, refs)
            )
        }
    }

    /** Drops [path]'s offline entry and unpins blocks nothing else references. */
    fun removeOfflineCopy(path: String) {
        // An unpinned path releases nothing.
        drive.offline.remove(path) ?: return
        releaseUnreferencedPins()
    }

    fun isAvailableOffline(path: String) = drive.offline.contains(path)

    /** Repins when a re-hydrated offline file moved to a newer version. */
    private fun refreshPin(path: String, version: String, map: BlockMapResponse, refs: List<BlockRef>) {
        val old = drive.offline.get(path) ?: return
        if (old.version == version) return
        // New blocks are pinned before the entry switches, so no moment exists where the new
        // version is unpinned.
        refs.forEach { drive.blockCache.pin(it.sha256) }
        drive.offline.put(
            path, OfflineEntry.of(version, map.size ?: refs.sumOf { it.size }, map.mtime ?: 0.0, refs)
        )
        // Only the old version's hashes are swept; hashes shared with the new version stay pinned
        // because the new entry already references them.
        releaseUnreferencedPins(old.refs().map { it.sha256 })
    }

    /** Unpins cached blocks no offline entry references any longer. [candidates]
     *  narrows the sweep to just-released hashes; default is the whole pinned set. */
    private fun releaseUnreferencedPins(candidates: Collection<String>? = null) {
        val referenced = drive.offline.referencedHashes()
        (candidates ?: pinnedHashes()).forEach { hash ->
            if (hash !in referenced && drive.blockCache.isPinned(hash)) drive.blockCache.unpin(hash)
        }
    }

    /** Block hashes found in the two-level offline block directory. */
    private fun pinnedHashes(): List<String> = File(
        drive.context.filesDir, "strata_drive/${drive.accountKey}/offline_blocks",
    ).listFiles().orEmpty()
        .flatMap { it.listFiles()?.map(File::getName).orEmpty() }
        .filter { BlockNames.isHash(it) }

    /** Chunks a local file into the block cache as offline-pinned blocks. */
    private fun chunkLocally(file: File): List<BlockRef> {
        val refs = mutableListOf<BlockRef>()
        file.inputStream().buffered(65536).use { input ->
            val chunker = ScdcChunker(input, keepData = true)
            while (true) {
                val block = chunker.next() ?: break
                // offline = true puts these blocks in the pinned offline store that pinnedHashes
                // scans.
                drive.blockCache.put(block.sha256, block.data, pinned = true)
                refs += block.ref()
            }
        }
        return refs
    }

    /** A fresh file in the per-account pending area. */
    fun newPendingFile(): File {
        val dir = File(drive.context.filesDir, "strata_drive/${drive.accountKey}/pending")
            .apply { mkdirs() }
        // Random UUID names keep concurrent pending files from colliding.
        return File(dir, "${UUID.randomUUID()}.part")
    }

    companion object {
        const val LISTING_TTL_MS = 20000L
    }
}
