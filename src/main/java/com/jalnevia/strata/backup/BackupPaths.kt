package com.jalnevia.strata.backup

/**
 * Builds and validates `/`-separated, backup-relative paths.
 */
object BackupPaths {

    /** Max UTF-8 bytes per path segment. */
    private const val MAX_SEGMENT_BYTES = 255

    /**
     * Make a single path segment safe: replaces path separators with `_`, trims
     * surrounding whitespace, refuses the `.`/`..` traversal names (and the empty name)
     * by using `_`, and cuts the result to [MAX_SEGMENT_BYTES] (UTF-8).
     */
    fun segment(name: String): String {
        var clean = name.replace('/', '_')
            .replace('\\', '_')
            .replace("", "")
            .trim()
        if (clean.isEmpty() || clean == "." || clean == "..") clean = "_"
        // Drop trailing characters until the UTF-8 encoding fits.
        while (clean.toByteArray(Charsets.UTF_8).size > MAX_SEGMENT_BYTES) {
            clean = clean.dropLast(1)
        }
        return clean
    }

    /** Join segments with `/`, sanitizing each (see [segment]). Never produces a leading/trailing `/`. */
    fun join(vararg parts: String): String = parts
        .flatMap { it.split('/') }
        .filter { it.isNotEmpty() }
        .joinToString("/") { segment(it) }

    /**
     * True if [path] is a safe backup-relative path: non-empty, no leading `/`, no `\`,
     * at most [MAX_PATH_BYTES] UTF-8 bytes, and every segment non-empty, not `.`/`..`
     * and at most [MAX_SEGMENT_BYTES] UTF-8 bytes.
     */
    fun isValid(path: String): Boolean {
        if (path.isEmpty() || path.startsWith("/") || path.contains('\\')) return false
        if (path.toByteArray(Charsets.UTF_8).size > MAX_PATH_BYTES) return false
        return path.split('/').all { seg ->
            seg.isNotEmpty() && seg != "." && seg != ".." &&
                seg.toByteArray(Charsets.UTF_8).size <= MAX_SEGMENT_BYTES
        }
    }

    private const val MAX_PATH_BYTES = 1024
}
