package com.jalnevia.strata.restore

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.jalnevia.strata.backup.BackupEntry
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.security.MessageDigest

/**
 * Resumable-restore checkpoint. Writes one append-only JSONL line per *finished* entry, keyed
 * `set + path`. A re-run loads this set and skips those entries, so it resumes where it left off.
 *
 * State is keyed by destination + device + **snapshot** because restoring snapshot A must not skip
 * entries just because snapshot B already contained them.
 *
 * Access is `synchronized`.
 */
class RestoreCheckpoint(private val file: File) {

    private var loaded = false
    private val done = LinkedHashSet<String>()

    @Synchronized
    private fun ensureLoaded() {
        if (loaded) return
        loaded = true
        if (!file.isFile) return
        // Lines that don't parse or lack a string set or path, such as a torn last line, are
        // skipped instead of failing the load.
        file.forEachLine { line ->
            val obj = runCatching { JsonParser.parseString(line) }.getOrNull()
                ?.takeIf { it.isJsonObject }?.asJsonObject ?: return@forEachLine
            val set = obj["set"]?.takeIf { it.isJsonPrimitive }?.asString ?: return@forEachLine
            val path = obj["path"]?.takeIf { it.isJsonPrimitive }?.asString ?: return@forEachLine
            done.add(key(set, path))
        }
    }

    /** Number of entries already checkpointed. */
    @Synchronized fun count(): Int { ensureLoaded(); return done.size }

    @Synchronized fun isDone(entry: BackupEntry): Boolean { ensureLoaded(); return done.contains(key(entry.set, entry.path)) }

    /** Append one entry and fsync. */
    @Synchronized
    fun markDone(entry: BackupEntry) {
        ensureLoaded()
        // An entry already marked done writes nothing.
        if (!done.add(key(entry.set, entry.path))) return
        file.parentFile?.mkdirs()
        val line = JsonObject().apply {
            addProperty("set", entry.set); addProperty("path", entry.path)
        }.toString() + "\n"
        FileOutputStream(file, true).use { out ->
            // Self-heal a torn final line (a crash mid-write): pad a newline so this record starts clean.
            if (file.length() > 0L && !endsWithNewline()) out.write('\n'.code)
            // Syncing before returning means a finished markDone survives a crash.
            out.write(line.toByteArray()); out.fd.sync()
        }
    }

    /**
     * If the last byte can't be read, this counts as a newline, so no padding is written.
     */
    private fun endsWithNewline(): Boolean = runCatching {
        RandomAccessFile(file, "r").use { it.seek(it.length() - 1); it.read() == '\n'.code }
    }.getOrDefault(true)

    /** Wipe the checkpoint (a fresh, non-resuming run starts from scratch). */
    @Synchronized
    fun clear() {
        // Marking loaded stops later calls from reading the file back, even if the delete fails.
        done.clear(); loaded = true
        file.delete()
    }

    companion object {
        /**
         * The NUL separator keeps pairs apart, so set "ab" with path "c" and set "a" with path
         * "bc" give different keys.
         */
        fun key(set: String, path: String): String = "$set\u0000$path"

        /** The checkpoint file for one restore inside `dir`. */
        fun fileFor(dir: File, destinationId: String, deviceId: String, snapshotId: String): File {
            // Only the first 12 digest bytes are used, giving 24 hex characters in the file name.
            val hash = MessageDigest.getInstance("SHA-256")
                .digest("$destinationId|$deviceId|$snapshotId".toByteArray())
                .take(12).joinToString("") { "%02x".format(it.toInt() and 0xff) }
            return File(dir, "checkpoint-$hash.jsonl")
        }
    }
}
