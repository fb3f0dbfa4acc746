package com.jalnevia.strata.provider

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

/**
 * Device-local store of READ_YOUR_WRITES copies: for each path, the local files holding
 * its recently saved bytes, so later reads can serve the newest copy instead of the server.
 *
 * Bounded: at most [maxPerPath] versions per file and [maxPaths] files, oldest dropped
 * first. The index is a small JSON file; access is synchronized process-wide.
 */
class PendingWrites(
    private val file: File,
    private val maxPerPath: Int = 16,
    private val maxPaths: Int = 256,
) {
    /** path → local copy paths, oldest first. */
    private fun load(): LinkedHashMap<String, MutableList<String>> {
        // LinkedHashMap keeps the file's order, which is the recency order record() relies on when
        // evicting.
        val out = LinkedHashMap<String, MutableList<String>>()
        // A missing, unreadable or non-object file gives an empty map.
        val root = runCatching { JsonParser.parseString(file.readText(Charsets.UTF_8)).asJsonObject }
            .getOrNull() ?: return out
        // A non-object paths value, non-array lists and non-primitive items are skipped. Paths
        // left with no versions are omitted.
        root.get("paths")?.takeIf { it.isJsonObject }?.asJsonObject?.entrySet()?.forEach { (path, list) ->
            val versions = list.takeIf { it.isJsonArray }?.asJsonArray
                ?.mapNotNull { v -> v.takeIf { e -> e.isJsonPrimitive }?.asString }
                .orEmpty()
            if (versions.isNotEmpty()) out[path] = versions.toMutableList()
        }
        return out
    }

    private fun save(map: Map<String, List<String>>) {
        val paths = JsonObject()
        for ((path, versions) in map) {
            val arr = JsonArray()
            versions.forEach(arr::add)
            paths.add(path, arr)
        }
        val root = JsonObject().apply {
            addProperty("version", 1)
            add("paths", paths)
        }
        AtomicFiles.writeText(file, root.toString())
    }

    /** Records [local] (the freshly saved bytes) as the newest cached version of [path]. */
    fun record(path: String, local: File) = synchronized(LOCK) {
        val map = load()
        // Removing and reinserting moves path to the end of insertion order. As a result,
        // map.keys.first() is always the least recently recorded path.
        val versions = map.remove(path) ?: mutableListOf()
        // Recording the same local file again moves it to the end instead of adding a duplicate.
        versions.remove(local.absolutePath)
        versions.add(local.absolutePath)
        // With maxPerPath 16, a 17th version drops index 0, the oldest. Dropped local files are
        // only forgotten here, not deleted.
        while (versions.size > maxPerPath) versions.removeAt(0)
        map[path] = versions
        // The path just recorded is last, so it survives eviction whenever maxPaths is at least 1.
        while (map.size > maxPaths) map.remove(map.keys.first())
        save(map)
    }

    /** Drops [local] from [path]'s versions. */
    fun forget(path: String, local: File) = synchronized(LOCK) {
        val map = load()
        val versions = map[path] ?: return@synchronized
        // Saves only when something was actually removed.
        if (versions.remove(local.absolutePath)) {
            if (versions.isEmpty()) map.remove(path)
            save(map)
        }
    }

    /**
     * The newest still-present cached copy for [path], or null. Entries whose files vanished
     * are dropped from the index as they are discovered.
     */
    fun newest(path: String): File? = synchronized(LOCK) {
        val map = load()
        val versions = map[path] ?: return@synchronized null
        // Only the last entry decides. If it vanished, the whole path is dropped rather than
        // falling back to an older copy.
        val newest = File(versions.last())
        if (!newest.isFile) {
            map.remove(path)
            save(map)
            return@synchronized null
        }
        // prune vanished siblings opportunistically
        val alive = versions.filter { File(it).isFile }
        if (alive.size != versions.size) {
            map[path] = alive.toMutableList()
            save(map)
        }
        newest
    }

    /**
     * A private copy of the newest READ_YOUR_WRITES copy of [path] when one exists,
     * else whatever [fromServer] returns.
     */
    suspend fun readThrough(
        path: String,
        assembled: AssembledFiles,
        fromServer: suspend () -> File,
    ): File = localCopy(path, assembled) ?: fromServer()

    /**
     * A private copy, in the assembled cache, of the newest READ_YOUR_WRITES copy of [path],
     * or null when there is none or it cannot be read.
     */
    private fun localCopy(path: String, assembled: AssembledFiles): File? {
        // Only the lookup in newest() holds LOCK. The copy below runs outside it.
        newest(path)?.let { source ->
            val version = PENDING_VERSION_PREFIX + source.name
            // The version is keyed by the source file name, so each saved copy gets its own cache
            // entry and a hit skips copying.
            assembled.lookup(path, version)?.let { return it }
            val dest = assembled.fileFor(path, version)
            // The copy goes into a .part sibling and is moved into place only once complete, so a
            // failed copy leaves nothing at dest.
            val tmp = File(dest.parentFile, dest.name + ".part")
            try {
                FileInputStream(source).use { input -> FileOutputStream(tmp).use { input.copyTo(it) } }
                AtomicFiles.replace(tmp, dest)
            } catch (e: IOException) {
                tmp.delete()
                // Returning null makes readThrough fall back to the server.
                return null
            } finally {
                tmp.delete()  // no-op once replaced
            }
            return dest
        }
        return null
    }

    companion object {
        /** Assembled-cache version for a READ_YOUR_WRITES copy of local file [name]. */
        const val PENDING_VERSION_PREFIX = "pending:"

        /**
         * This lock is shared by every instance in the process, even ones backed by different
         * index files.
         */
        private val LOCK = Any()
    }
}
