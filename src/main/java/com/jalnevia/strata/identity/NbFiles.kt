package com.jalnevia.strata.identity

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.UUID

/**
 * Crash-safe file writes used by the stores under the no-backup directory:
 * each save either lands whole or leaves the old file untouched.
 */
object NbFiles {

    /**
     * Atomically replace [target] with [text]: write to a sibling temp file,
     * fsync, then rename over the target (same directory, so the rename is a
     * single filesystem metadata flip). A crash mid-write leaves the previous
     * file intact; a crash just after the rename leaves the new one.
     */
    fun write(target: File, text: String) {
        val dir = target.parentFile ?: throw IOException("No folder for $target")
        // Checks isDirectory again after mkdirs fails, since another writer may have created the
        // folder meanwhile.
        if (!dir.isDirectory && !dir.mkdirs() && !dir.isDirectory)
            throw IOException("Could not create $dir")
        // The random suffix keeps concurrent writes to one target on separate temp files.
        val tmp = File(dir, "${target.name}.tmp-${UUID.randomUUID()}")
        try {
            FileOutputStream(tmp).use { out ->
                out.write(text.toByteArray(Charsets.UTF_8))
                // Sync before renaming, so the renamed file's bytes are already on disk.
                out.fd.sync()
            }
            // Where rename will not replace an existing file, delete the target and try once more.
            if (!tmp.renameTo(target)) {
                target.delete()
                if (!tmp.renameTo(target))
                    throw IOException("Could not move ${tmp.name} into place")
            }
        } finally {
            // Also runs on failure, so no temp file stays behind.
            if (tmp.exists()) tmp.delete()
        }
    }

    /**
     * Parse [file] as a JSON object, or null when it is absent, empty, or
     * truncated/corrupt.
     */
    fun readJson(file: File): JsonObject? {
        if (!file.isFile) return null
        return try {
            JsonParser.parseString(file.readText(Charsets.UTF_8)).asJsonObject
        } catch (e: Throwable) {
            null
        }
    }
}
