package com.jalnevia.strata.share

import com.jalnevia.strata.provider.DocumentIds
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Pure share-intent normalization with no Android dependency. Turns whatever the
 * system hands us (possibly duplicated or oddly named) into a clean worklist:
 * distinct URIs, distinct on-disk names, and a sanitized destination folder.
 */
object ShareRules {
    const val DEFAULT_FOLDER = "Shared to Strata"

    /** Distinct, non-blank URI strings, in first-seen order. */
    fun distinctUris(raw: List<String?>): List<String> = raw
        .filterNotNull()
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .distinct()

    /**
     * A safe on-disk name for shared text: the given subject trimmed and stripped of
     * path separators, else a timestamped default. Always ends in `.txt`.
     */
    fun textFileName(subject: String?, at: Date): String {
        // Separators are replaced before trimming, and the name is capped at 80 chars, so with the
        // suffix it is at most 84 chars.
        val cleaned = subject
            ?.replace('/', '_')
            ?.replace('\\', '_')
            ?.trim()
            ?.take(80)
            ?.takeIf { it.isNotEmpty() && it != "." && it != ".." }

        return if (cleaned != null) {
            // The check ignores case, so "Notes.TXT" is kept rather than becoming "Notes.TXT.txt".
            if (cleaned.endsWith(".txt", ignoreCase = true)) cleaned else "$cleaned.txt"
        } else {
            // Locale.US keeps the digits ASCII whatever the device locale; two shares in the same
            // minute get the same name.
            val stamp = SimpleDateFormat("yyyy-MM-dd HHmm", Locale.US).format(at)
            "Shared text $stamp.txt"
        }
    }

    /**
     * Names in order, with case-insensitive repeats disambiguated via numbered names so
     * two different files sharing a display name never overwrite each other.
     */
    fun uniqueNames(names: List<String>): List<String> {
        val seen = HashSet<String>()
        return names.map { name ->
            var candidate = name
            var n = 1
            // add returns false on a repeat, and lowercasing makes "A.txt" and "a.txt" collide.
            // Generated names are checked too, so they never clash with earlier entries.
            while (!seen.add(candidate.lowercase(Locale.ROOT))) {
                candidate = DocumentIds.numberedName(name, n)
                n++
            }
            candidate
        }
    }

    /**
     * The destination folder path for this session. A null [folder] falls back to
     * [DEFAULT_FOLDER]; a provided folder has its path segments trimmed and empty, `.`
     * and `..` segments dropped, so `//a/b/` becomes `a/b`.
     */
    fun destination(folder: String?): String = if (folder == null) {
        DEFAULT_FOLDER
    } else {
        // An empty folder, or one made only of separators and dots, yields "", not DEFAULT_FOLDER.
        folder.split('/')
            .map { it.trim() }
            .filter { it.isNotEmpty() && it != "." && it != ".." }
            .joinToString("/")
    }
}
