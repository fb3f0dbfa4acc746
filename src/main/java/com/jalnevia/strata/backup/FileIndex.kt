package com.jalnevia.strata.backup

import com.google.gson.JsonObject
import java.io.File
import kotlin.math.abs

/**
 * The unchanged-file skip cache: relative path -> (size, mtime, file key, content hash)
 * -> the entry's block references. Backed by [JsonLinesStore]; keys are
 * `destination\u0000set\u0000relpath`.
 */
class FileIndex(file: File) {
    private val store = JsonLinesStore(file)

    private fun key(destination: String, set: String, path: String) =
        destination + "\u0000" + set + "\u0000" + path

    // An unreadable record counts as absent.
    fun get(destination: String, set: String, path: String): IndexRecord? =
        store.get(key(destination, set, path))?.let { runCatching { IndexRecord.fromJson(it) }.getOrNull() }

    /**
     * A file unchanged since the indexed entry -> its record (skip re-reading/re-encoding).
     * The size must match both the record and the sum of its blocks. Given a content hash,
     * a matching hash is binding even when the mtime moved, and a mismatched hash rejects
     * outright - never fall back to the metadata key then, or a changed file with matching
     * size/mtime would inherit the old entry's blocks.
     */
    fun match(
        destination: String,
        set: String,
        path: String,
        size: Long,
        mtime: Double,
        fileId: String,
        contentHash: String?,
    ): IndexRecord? {
        val record = get(destination, set, path) ?: return null
        if (record.size != size) return null
        if (record.blocks.sumOf { it.size } != size) return null // self-consistency
        if (contentHash != null) {
            return if (record.contentHash == contentHash) record else null
        }
        if (record.fileId != fileId) return null
        return if (abs(record.mtime - mtime) < 0.001) record else null
    }

    fun put(destination: String, set: String, path: String, record: IndexRecord) =
        store.put(key(destination, set, path), record.toJson())

    fun remove(destination: String, set: String, path: String) =
        store.remove(key(destination, set, path))

    fun paths(destination: String, set: String): List<String> {
        val prefix = "$destination\u0000$set\u0000"
        return store.keys().filter { it.startsWith(prefix) }.map { it.removePrefix(prefix) }
    }

    fun forgetDestination(destination: String) {
        val prefix = "$destination\u0000"
        for (k in store.keys().filter { it.startsWith(prefix) }) store.remove(k)
        store.compact()
    }

    val size: Int get() = store.size

    fun flush() = store.flush()
    fun compact() = store.compact()
    fun close() = store.close()
    val lineCount: Int get() = store.lineCount
}
