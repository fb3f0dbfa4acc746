package com.jalnevia.strata.provider

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import java.io.File
import java.io.IOException

/**
 * Bookkeeping for the files pinned for offline use: document id → pinned
 * version/size/mtime plus the blocks it occupies.
 * Persisted as one small JSON file.
 */
class OfflineIndex(private val file: File) {
    private val gson = Gson()
    /**
     * Null until first use. After that the map is cached and the file is never reread, so edits
     * made by another writer go unseen.
     */
    private var files: MutableMap<String, OfflineEntry>? = null
    private val lock = Any()

    private fun loaded(): MutableMap<String, OfflineEntry> {
        files?.let { return it }
        // A missing, unreadable or malformed index counts as empty, and the next save overwrites
        // it.
        val parsed = try {
            if (file.isFile) gson.fromJson(file.readText(Charsets.UTF_8), OfflineFile::class.java) else null
        } catch (e: JsonSyntaxException) {
            null
        } catch (e: IOException) {
            null
        }
        // A parsed file with no files map also yields an empty index.
        return parsed?.files.orEmpty().toMutableMap().also { files = it }
    }

    /** The offline entry for [path], or null when that file is not pinned. */
    fun get(path: String): OfflineEntry? = synchronized(lock) { loaded()[path] }

    /** Whether [path] is pinned for offline use. */
    fun contains(path: String): Boolean = get(path) != null

    /** Every pinned path. */
    fun paths(): Set<String> = synchronized(lock) { loaded().keys.toSet() }

    /** Records [path] as pinned at [entry]'s version, replacing any earlier bookkeeping. */
    fun put(path: String, entry: OfflineEntry) = synchronized(lock) {
        loaded()[path] = entry
        save()
    }

    /** Drops [path]'s bookkeeping and returns it (null when it was not pinned). */
    fun remove(path: String): OfflineEntry? = synchronized(lock) {
        val removed = loaded().remove(path)
        if (removed != null) save()
        removed
    }

    /** Pinned paths at [path] or below it. */
    fun under(path: String): List<String> = synchronized(lock) {
        // Rebasing a key onto the same prefix serves only as a membership test: non-null means the
        // key is at or under path.
        loaded().keys.filter { DocumentIds.rebase(it, path, path) != null }
    }

    /** Re-keys [from]'s bookkeeping to [to] after a rename, keeping the rest of the subtree. */
    fun rebase(from: String, to: String) = synchronized(lock) {
        val files = loaded()
        // Targets are collected first because the map cannot be changed while its keys are being
        // iterated.
        val moved = files.keys.mapNotNull { old ->
            DocumentIds.rebase(old, from, to)?.let { old to it }
        }
        // Nothing lies under from, so the file is not rewritten.
        if (moved.isEmpty()) return@synchronized
        for ((old, new) in moved) {
            val entry = files.remove(old) ?: continue
            files[new] = entry
        }
        save()
    }

    /** Every block hash referenced by a current pin. */
    fun referencedHashes(): Set<String> = synchronized(lock) {
        // A block shared by several pins appears once.
        loaded().values.flatMap { it.blocks.map { ref -> ref[0] as String } }.toSet()
    }

    /**
     * Rewrites the whole index. It is only called with lock held.
     */
    private fun save() = AtomicFiles.writeText(file, gson.toJson(OfflineFile(files = loaded())))
}
