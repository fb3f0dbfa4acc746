package com.jalnevia.strata.provider

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import java.io.File
import java.io.IOException

/**
 * Our own most-recently-used list, persisted as JSON in [file] and capped
 * at [limit] entries. Loaded lazily on first use; a missing or unreadable
 * file starts an empty list.
 */
class RecentsStore(private val file: File, private val limit: Int = 64) {
    private val gson = Gson()
    private val lock = Any()
    private var entries: MutableList<RecentEntry>? = null

    private fun loaded(): MutableList<RecentEntry> =
        entries ?: run {
            val persisted =
                try {
                    if (file.isFile) gson.fromJson(file.readText(), RecentsFile::class.java) else null
                } catch (e: JsonSyntaxException) {
                    null
                } catch (e: IOException) {
                    null
                }
            // Cache even an empty result so later calls never reread the file.
            persisted?.entries.orEmpty().toMutableList().also { entries = it }
        }

    /** Record an open; moves the path to the front, evicting past the limit. */
    fun record(path: String, size: Long, mtime: Double, at: Long = System.currentTimeMillis()) {
        synchronized(lock) {
            val list = loaded()
            // Dropping the old entry first keeps each path listed once, newest first.
            list.removeAll { it.path == path }
            list.add(0, RecentEntry(path, size, mtime, at))
            // Trim oldest from the tail; at limit 64, a 65th record evicts one.
            while (list.size > limit) list.removeAt(list.lastIndex)
            save(list)
        }
    }

    /**
     * Return a copy so callers never touch the cached list outside the lock.
     */
    fun list(): List<RecentEntry> = synchronized(lock) { loaded().toList() }

    /** Rebase every entry under [from] to [to], keeping its other fields. */
    fun rebase(from: String, to: String) {
        synchronized(lock) {
            val list = loaded()
            var changed = false
            for (i in list.indices) {
                val rebased = DocumentIds.rebase(list[i].path, from, to) ?: continue
                list[i] = list[i].copy(path = rebased)
                changed = true
            }
            // Unchanged lists skip the write.
            if (changed) save(list)
        }
    }

    /** Forget entries that [DocumentIds.rebase] matches against [path]. */
    fun forget(path: String) {
        synchronized(lock) {
            val list = loaded()
            // Rebasing path onto itself is only a match test; non-null means forget.
            if (list.removeAll { DocumentIds.rebase(it.path, path, path) != null }) save(list)
        }
    }

    private fun save(list: List<RecentEntry>) {
        AtomicFiles.writeText(file, gson.toJson(RecentsFile(entries = list)))
    }
}
