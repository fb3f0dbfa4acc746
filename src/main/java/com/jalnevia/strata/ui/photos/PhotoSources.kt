package com.jalnevia.strata.ui.photos

import com.jalnevia.strata.data.PhotoSource
import java.io.File

/**
 * Helpers for opening photos: source choice, cache trimming and cache
 * file names.
 */
object PhotoSources {

    /** Size ceiling for the cache of opened photos (512 MiB). */
    const val OPENED_MAX_BYTES: Long = 512L * 1024 * 1024

    /**
     * Source to open: among sources with a snapshot id and a path, the
     * first one from [preferredDeviceId], else the first one; null when
     * none is usable.
     */
    fun choose(sources: List<PhotoSource>, preferredDeviceId: String?): PhotoSource? {
        // Unusable sources are dropped before the preference applies, so a preferred device whose
        // sources are all unusable falls back to another device.
        val usable = sources.filter { it.snapshotId.isNotBlank() && it.path.isNotBlank() }
        return usable.firstOrNull { preferredDeviceId != null && it.deviceId == preferredDeviceId }
            ?: usable.firstOrNull()
    }

    /**
     * Deletes the oldest-modified files in [dir] until their total size
     * is ≤ [maxBytes], returning the size after trimming. [keep] is
     * never deleted.
     */
    fun trim(dir: File, maxBytes: Long, keep: File?): Long {
        // A null listing, from a missing or unreadable directory, gives 0; subdirectories are
        // neither counted nor deleted.
        val files = dir.listFiles()?.filter { it.isFile }?.sortedBy { it.lastModified() }
            ?: return 0
        var usage = files.sumOf { it.length() }
        for (file in files) {
            if (usage <= maxBytes) break
            // The kept file's size stays counted, so the result can still exceed maxBytes.
            if (keep != null && file.absolutePath == keep.absolutePath) continue
            val size = file.length()
            // A failed delete leaves usage unchanged and the loop moves to the next newer file.
            if (file.delete()) usage -= size
        }
        return usage
    }

    /**
     * Cache file name for an opened photo: a hash prefix of [itemId],
     * then the sanitized leaf name of [path] (at most 80 characters,
     * "photo" when empty).
     */
    fun cacheName(itemId: String, path: String): String {
        // Example: "a/b/IMG 1(2).jpg" gives "IMG 1_2_.jpg"; a blank leaf gives "photo".
        val leaf = path.substringAfterLast('/')
            .replace(Regex("[^A-Za-z0-9._ -]"), "_")
            .trim().ifEmpty { "photo" }
        // takeLast keeps the extension; the name is at most 16 + 1 + 80 = 97 characters.
        return ThumbDiskCache.hash(itemId).take(16) + "-" + leaf.takeLast(80)
    }
}
