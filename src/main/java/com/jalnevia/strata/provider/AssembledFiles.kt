/*
 * Assembled files are stored in one directory, each named by SHA-256 hashes of its path (first 32
 * hex characters) and of its version (first 16). Modification time serves as a recency mark:
 * lookups and adoptions refresh it, newest selects by it, and trim evicts by it. Leftover .part
 * files are deleted when the object is constructed.
 */
package com.jalnevia.strata.provider

import com.jalnevia.strata.data.ScdcChunker
import java.io.File
import java.security.MessageDigest

class AssembledFiles(
    private val dir: File,
    private val maxBytes: Long = DEFAULT_MAX_BYTES,
) {
    init {
        dir.mkdirs()
        dir.listFiles()?.filter { it.name.endsWith(".part") }?.forEach { it.delete() }
    }

    fun lookup(path: String, version: String): File? = fileFor(path, version).takeIf {
        it.isFile.also { isFile ->
            if (isFile) it.setLastModified(System.currentTimeMillis())
        }
    }

    fun newest(path: String): File? {
        val prefix = "${key(path)}-"
        return dir.listFiles()
            ?.filter { it.isFile && it.name.startsWith(prefix) && !it.name.endsWith(".part") }
            ?.maxByOrNull { it.lastModified() }
    }

    fun fileFor(path: String, version: String): File = File(dir, "${key(path)}-${version.hex().take(16)}")

    fun adopt(path: String, version: String, source: File): File {
        val target = fileFor(path, version)
        AtomicFiles.replace(source, target)
        target.setLastModified(System.currentTimeMillis())
        trim()
        return target
    }

    fun forget(path: String) {
        val prefix = "${key(path)}-"
        dir.listFiles()?.filter { it.name.startsWith(prefix) }?.forEach { it.delete() }
    }

    fun trim() {
        val files = dir.listFiles()?.filter { it.isFile && !it.name.endsWith(".part") }
            ?.sortedByDescending { it.lastModified() } ?: return
        var total = 0L
        files.forEachIndexed { index, file ->
            total += file.length()
            // Files are summed newest first, and the newest is always kept. Once the running total
            // passes the limit it can only grow, so every older file is deleted as well. With the
            // 512 MiB default, sizes of 300, 150 and 100 MiB give totals of 300, 450 and 550, so
            // only the 100 MiB file is removed.
            if (index > 0 && total > maxBytes) file.delete()
        }
    }

    private fun key(path: String): String = path.hex().take(32)

    private fun String.hex(): String =
        ScdcChunker.hex(MessageDigest.getInstance("SHA-256").digest(this.toByteArray()))

    companion object {
        const val DEFAULT_MAX_BYTES = 512L * 1024 * 1024
    }
}
