package com.jalnevia.strata.provider

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import java.io.File
import java.io.IOException

// Remembers, per path, the versions written through this provider that later
// saves superseded, and the latest version written.
class UploadLedger(
    private val file: File,
    private val maxPaths: Int = 256,
    private val maxVersions: Int = 16,
) {
    private val gson = Gson()
    /**
     * Null until first use; loaded() then reads the file once and keeps the map.
     */
    private var paths: LinkedHashMap<String, LedgerEntry>? = null
    private val lock = Any()

    private fun loaded(): LinkedHashMap<String, LedgerEntry> = paths ?: run {
        // A missing, unreadable or corrupt ledger starts empty.
        val loaded = try {
            if (file.isFile) {
                // A file holding only JSON null also gives an empty map.
                gson.fromJson(file.readText(), LedgerFile::class.java)?.paths.orEmpty()
            } else emptyMap()
        } catch (ignored: JsonSyntaxException) {
            emptyMap()
        } catch (ignored: IOException) {
            emptyMap()
        }
        // Insertion order is the eviction order for paths.
        LinkedHashMap(loaded).also { paths = it }
    }

    // Maps a base version that a later save superseded to the latest known version.
    fun resolve(path: String, base: String?): String? = synchronized(lock) {
        // A null base has no version to map.
        if (base == null) return@synchronized null
        val entry = loaded()[path] ?: return@synchronized base
        // Only recorded superseded versions map forward; unknown bases return unchanged.
        if (base in entry.superseded) entry.latest else base
    }

    // Records newVersion as the latest for path and persists the ledger.
    fun committed(path: String, base: String?, newVersion: String?) {
        // A commit without a new version changes nothing.
        if (newVersion.isNullOrEmpty()) return
        synchronized(lock) {
            val map = loaded()
            // Removing and reinserting moves the path to the end, marking it most recent.
            val entry = map.remove(path)
            val superseded = ArrayList(entry?.superseded.orEmpty())
            base?.let { if (it !in superseded) superseded.add(it) }
            // The previous latest is superseded by the new version too.
            entry?.latest?.takeIf { it.isNotEmpty() && it !in superseded }
                ?.let { superseded.add(it) }
            // The oldest superseded versions drop first.
            while (superseded.size > maxVersions) superseded.removeAt(0)
            map[path] = LedgerEntry(superseded = superseded, latest = newVersion)
            // The least recently committed paths are evicted first.
            while (map.size > maxPaths) map.remove(map.keys.first())
            AtomicFiles.writeText(file, gson.toJson(LedgerFile(paths = map)))
        }
    }
}
