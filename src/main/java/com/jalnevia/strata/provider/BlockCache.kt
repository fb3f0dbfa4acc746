package com.jalnevia.strata.provider

import java.io.File
import java.io.IOException
import java.util.UUID

/**
 * Size-bounded block cache keyed by SHA-256 hash. Two zones:
 *
 *  - pinned: [sha256] -> file under [pinnedDir]. Never evicted.
 *  - lru:    [sha256] -> file under [lruDir]. Least recently used entries are evicted whenever
 *    the total exceeds [maxBytes].
 *
 * Files are stored as [root]/<2-char>/<sha256>. Writes go to a temp file that is then moved
 * into place, so a crash never leaves a half-written file under the final name.
 *
 * The LRU index is guarded by a single lock. Misses return null and the caller decides
 * whether to fetch and [put].
 */
class BlockCache(
    private val lruDir: File,
    private val pinnedDir: File,
    val maxBytes: Long = DEFAULT_MAX_BYTES,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    init {
        lruDir.mkdirs()
        pinnedDir.mkdirs()
    }

    private val lock = Any()

    // hash -> size. Access order gives LRU: oldest entries first.
    private val lru = LinkedHashMap<String, Long>(64, 0.75f, true)
    private var lruBytes = 0L

    /**
     * Runs after lock and lru are declared, since initializers run in source order. The
     * directories also already exist by this point.
     */
    init {
        // Rebuild the LRU index from what's on disk, oldest first, and drop leftover temp files.
        val found = ArrayList<File>()
        lruDir.listFiles()?.forEach { dir ->
            dir.listFiles()?.forEach {
                // ".tmp-" files are leftovers from an interrupted write or move. Names that are
                // not hashes are neither indexed nor deleted.
                if (it.name.contains(".tmp-")) it.delete() else if (BlockNames.isHash(it.name)) found.add(it)
            }
        }
        pinnedDir.listFiles()?.forEach { dir ->
            dir.listFiles()?.filter { it.name.contains(".tmp-") }?.forEach { it.delete() }
        }
        // Oldest first, so the access-ordered map evicts them first. file() and put() refresh
        // mtime, so recency survives a restart.
        found.sortBy { it.lastModified() }
        synchronized(lock) {
            for (f in found) {
                lru[f.name] = f.length()
                lruBytes += f.length()
            }
            // Trims the cache at startup when maxBytes is smaller than what is on disk.
            evictIfNeeded()
        }
    }

    /** True if this hash is held in the pinned zone. */
    fun isPinned(sha256: String): Boolean = BlockNames.isHash(sha256) && pinnedFile(sha256).isFile

    /** True if we hold this hash in either zone. Pinned files are checked on disk. */
    fun contains(sha256: String): Boolean {
        if (!BlockNames.isHash(sha256)) return false
        return isPinned(sha256) || synchronized(lock) { sha256 in lru }
    }

    /** The on-disk file for a hash, or null if we don't have it. Touches LRU recency on hit. */
    fun file(sha256: String): File? {
        if (!BlockNames.isHash(sha256)) return null
        // Pinned: check the disk, not just our memory.
        val p = pinnedFile(sha256)
        // Pinned hits return here and never touch LRU order.
        if (p.isFile) return p
        synchronized(lock) {
            if (lru[sha256] != null) {
                val f = lruFile(sha256)
                // The mtime is what the startup rebuild sorts by.
                if (f.isFile) { f.setLastModified(clock()); return f }
                // self-heal a stale index entry (file vanished)
                lruBytes -= lru.remove(sha256) ?: 0L
            }
        }
        return null
    }

    fun read(sha256: String): ByteArray? = file(sha256)?.let { f ->
        try {
            f.readBytes()
        } catch (e: IOException) {
            null
        }
    }

    /**
     * Store [data] under [sha256]. If [pinned], the block is kept forever; otherwise it's
     * LRU-cached and may be evicted. No write if already present.
     */
    fun put(sha256: String, data: ByteArray, pinned: Boolean = false): File {
        BlockNames.require(sha256)
        if (pinned) {
            val dest = pinnedFile(sha256)
            if (!dest.isFile) writeAtomically(dest, data)
            // If it was previously only LRU, promote it out of the eviction zone.
            synchronized(lock) {
                val sz = lru.remove(sha256)
                if (sz != null) { lruBytes -= sz; lruFile(sha256).delete() }
            }
            return dest
        }
        if (isPinned(sha256)) return pinnedFile(sha256) // already durable
        val dest = lruFile(sha256)
        synchronized(lock) {
            // The bare lru[sha256] read moves the entry to the newest end of the access-ordered
            // map.
            if (sha256 in lru && dest.isFile) { lru[sha256]; dest.setLastModified(clock()); return dest }
        }
        // Written outside the lock, so a large block doesn't stall other callers.
        writeAtomically(dest, data)
        dest.setLastModified(clock())
        synchronized(lock) {
            val prev = lru.put(sha256, data.size.toLong())
            // prev is subtracted so a hash already in the index is counted once.
            lruBytes += data.size - (prev ?: 0L)
            evictIfNeeded()
        }
        return dest
    }

    /** Move a block held in the LRU zone into the pinned zone. */
    fun pin(sha256: String): Boolean {
        BlockNames.require(sha256)
        val dest = pinnedFile(sha256)
        if (dest.isFile) return true
        synchronized(lock) {
            if (sha256 in lru) {
                // The index entry is dropped even if the file turns out to be missing.
                lruBytes -= lru.remove(sha256) ?: 0L
                val src = lruFile(sha256)
                if (!src.isFile) return false
                moveFile(src, dest)
                return true
            }
        }
        return false
    }

    /** Drop a pin: move the block to the LRU zone (eligible for eviction, not deletion). */
    fun unpin(sha256: String) {
        BlockNames.require(sha256)
        val src = pinnedFile(sha256)
        if (!src.isFile) return
        synchronized(lock) {
            val dest = lruFile(sha256)
            moveFile(src, dest)
            dest.setLastModified(clock())
            lru[sha256] = dest.length(); lruBytes += dest.length()
            evictIfNeeded()
        }
    }

    val lruSizeBytes: Long get() = synchronized(lock) { lruBytes }

    /** Drop all LRU (non-pinned) blocks. */
    fun clear() = synchronized(lock) {
        lru.keys.toList().forEach { lruFile(it).delete() }
        lru.clear(); lruBytes = 0L
    }

    // Caller holds [lock].
    private fun evictIfNeeded() {
        if (lruBytes <= maxBytes) return
        val it = lru.entries.iterator()
        // Evicts from the least recently used end until under maxBytes. If the newest block alone
        // exceeds maxBytes, it goes too.
        while (lruBytes > maxBytes && it.hasNext()) {
            val e = it.next()
            lruFile(e.key).delete()
            lruBytes -= e.value
            it.remove()
        }
    }

    /**
     * Shards by the first two hex chars, e.g. "ab12…" goes to lruDir/ab/ab12…. Callers validate
     * the hash first.
     */
    private fun lruFile(sha256: String) = File(File(lruDir, sha256.substring(0, 2)), sha256)
    private fun pinnedFile(sha256: String) = File(File(pinnedDir, sha256.substring(0, 2)), sha256)

    private fun writeAtomically(target: File, data: ByteArray) {
        target.parentFile?.mkdirs()
        // Per-call unique temp name so two threads replacing the same hash can't collide.
        val tmp = File(target.parentFile, "${target.name}.tmp-${UUID.randomUUID()}")
        try {
            // Syncs before the rename, so the final name never points at unflushed data.
            tmp.outputStream().use { out -> out.write(data); out.fd.sync() }
            AtomicFiles.replace(tmp, target)
        } finally {
            // Cleans up the temp file when the write or the replace throws.
            if (tmp.exists()) tmp.delete()
        }
    }

    private fun moveFile(src: File, dest: File) {
        dest.parentFile?.mkdirs()
        // renameTo returns false instead of throwing, e.g. across file systems, so fall back to
        // copy.
        if (src.renameTo(dest)) return
        // Fall back to copy when rename fails.
        val tmp = File(dest.parentFile, "${dest.name}.tmp-${UUID.randomUUID()}")
        try {
            src.copyTo(tmp, overwrite = true)
            AtomicFiles.replace(tmp, dest)
            src.delete()
        } finally {
            if (tmp.exists()) tmp.delete()
        }
    }

    companion object {
        /**
         * 256 MiB, i.e. 268,435,456 bytes.
         */
        const val DEFAULT_MAX_BYTES: Long = 256L * 1024 * 1024
    }
}
