package com.jalnevia.strata.ui.photos

import java.io.File
import java.security.MessageDigest

/**
 * A bounded on-disk cache for thumbnail bytes.
 *
 * Each thumb is one file named by the SHA-256 of its key (first 32 hex chars). The file's
 * last-modified time doubles as the recency order for eviction — [get] touches it — so eviction
 * is oldest-untouched-first. Trimming only runs once the tracked size crosses [maxBytes], and
 * then down to 75% of it, so steady writes don't scan the directory every time.
 *
 * Thread-safe: all public mutating and reading entry points are synchronized.
 */
class ThumbDiskCache(
    private val dir: File,
    private val maxBytes: Long = DEFAULT_MAX_BYTES,
) {
    /** Approximate bytes on disk. Unknown until the first [put] walks the directory once. */
    private var approxBytes = -1L

    /** The cached bytes for [id], or null on a miss. Touches the entry (LRU recency). */
    @Synchronized
    fun get(id: String): ByteArray? {
        val f = fileFor(id)
        if (!f.isFile) return null
        // A read failure or an empty file counts as a miss. Only a non-empty hit gets its mtime
        // bumped, which moves it to the back of the eviction order.
        return runCatching { f.readBytes() }
            .getOrNull()
            ?.takeIf { it.isNotEmpty() }
            ?.also { f.setLastModified(System.currentTimeMillis()) }
    }

    /**
     * Caches [bytes] under [id]. A zero-byte write is dropped. Writes to a temp file and renames,
     * so a reader never sees a half-written thumb.
     */
    @Synchronized
    fun put(id: String, bytes: ByteArray) {
        if (bytes.isEmpty()) return
        dir.mkdirs()
        val target = fileFor(id)
        val tmp = File(dir, target.name + ".part")
        try {
            tmp.writeBytes(bytes)
            if (!tmp.renameTo(target)) {
                // Rename over an existing file fails on some filesystems.
                target.delete()
                // If the second rename also fails, the write is dropped and the tracked size stays
                // as it was.
                if (!tmp.renameTo(target)) return
            }
        } finally {
            // After a successful rename this finds nothing. It only clears a temp file left by a
            // failed write or rename.
            tmp.delete()
        }
        // The first put walks the directory once, and that walk already includes the new file.
        // Later puts only add the new size, so overwriting an id overcounts until trim recounts.
        approxBytes = if (approxBytes < 0) sizeOnDisk() else approxBytes + bytes.size
        if (approxBytes > maxBytes) trim()
    }

    /** Evict least-recently-touched entries until the cache is at 75% of [maxBytes]. */
    @Synchronized
    fun trim() {
        val files = dir.listFiles()?.filter { it.isFile && !it.name.endsWith(".part") }
            ?: return
        val ordered = files.sortedBy { it.lastModified() }
        var total = ordered.sumOf { it.length() }
        // With the default 64 MiB cap, eviction stops at 48 MiB.
        val target = maxBytes * 3 / 4
        for (f in ordered) {
            if (total <= target) break
            val len = f.length()
            // Only subtract what was really deleted, so the recount holds if a delete fails.
            if (f.delete()) total -= len
        }
        approxBytes = total
    }

    private fun sizeOnDisk(): Long =
        dir.listFiles()?.filter { it.isFile }?.sumOf { it.length() } ?: 0L

    /**
     * 32 hex chars are the first 128 bits of the digest.
     */
    fun fileFor(id: String): File = File(dir, hash(id).take(32) + ".thumb")

    companion object {
        /** Default cap on the total size of the cache directory (64 MiB). */
        const val DEFAULT_MAX_BYTES = 64L * 1024 * 1024

        fun hash(value: String): String {
            val digest = MessageDigest.getInstance("SHA-256")
                .digest(value.toByteArray(Charsets.UTF_8))
            return digest.joinToString("") { "%02x".format(it.toInt() and 0xff) }
        }
    }
}
