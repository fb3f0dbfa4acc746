package com.jalnevia.strata.provider

import java.io.FileNotFoundException

/**
 * Path <-> documentId mapping for the drive. `root` is the empty path; any
 * other path maps to [FILE_PREFIX] followed by the normalized path.
 */
object DocumentIds {
    const val AUTHORITY = "com.jalnevia.strata.documents"

    /** The single storage root. */
    const val ROOT_ID = "strata"

    const val ROOT_DOCUMENT = "root"

    /** Reserved drive folder for trashed files. */
    const val TRASH_FOLDER = ".trash"

    const val FILE_PREFIX = "f:"

    /** documentId for a drive path. Deterministic, so it stays stable across listings. */
    fun forPath(path: String): String {
        val normalized = normalize(path)
        return if (normalized.isEmpty()) ROOT_DOCUMENT else FILE_PREFIX + normalized
    }

    /**
     * Normalized drive path for a documentId. Throws FileNotFoundException for a
     * malformed id.
     */
    fun pathOf(documentId: String): String {
        if (documentId == ROOT_DOCUMENT) return ""
        if (!documentId.startsWith(FILE_PREFIX)) {
            throw FileNotFoundException("Unknown document $documentId")
        }
        val path = normalize(documentId.substring(2))
        if (path.isEmpty()) throw FileNotFoundException("Empty document path in $documentId")
        return path
    }

    /**
     * Canonical path: backslashes are refused, empty segments are dropped and
     * `.` or `..` segments are refused, so a caller cannot name a key outside
     * the drive.
     */
    fun normalize(path: String): String {
        if (path.contains('\\')) {
            throw FileNotFoundException("Backslashes are not allowed in drive paths")
        }
        val segments = path.split('/').filter { it.isNotEmpty() }
        for (segment in segments) {
            if (segment == "." || segment == "..") {
                throw FileNotFoundException("Relative segments are not allowed: $path")
            }
        }
        return segments.joinToString("/")
    }

    /** Parent directory of a normalized path; root has no parent. */
    fun parentPath(path: String): String = path.substringBeforeLast('/', missingDelimiterValue = "")

    /** Display name of a normalized path (its final segment). */
    fun nameOf(path: String): String = path.substringAfterLast('/')

    fun childPath(parent: String, name: String): String =
        if (parent.isEmpty()) name else "$parent/$name"

    /**
     * Real descendant, not a shared string prefix: `reports-old/a` is not a
     * child of `reports`. Unparseable ids are simply not children.
     */
    fun isChild(parentId: String, documentId: String): Boolean {
        val parent = runCatching { pathOf(parentId) }.getOrNull() ?: return false
        val child = runCatching { pathOf(documentId) }.getOrNull() ?: return false
        if (child.isEmpty() || child == parent) return false
        return parent.isEmpty() || child.startsWith("$parent/")
    }

    /**
     * documentIds from the root down to the path itself, root first.
     */
    fun lineage(path: String): List<String> {
        val segments = normalize(path).split('/').filter { it.isNotEmpty() }
        val out = ArrayList<String>(segments.size + 1)
        out.add(ROOT_DOCUMENT)
        var current = ""
        for (segment in segments) {
            current = childPath(current, segment)
            out.add(FILE_PREFIX + current)
        }
        return out
    }

    /**
     * Re-roots [path] from [from] to [to]: an exact match becomes [to], a
     * descendant keeps its relative tail, anything else rebases to null.
     */
    fun rebase(path: String, from: String, to: String): String? = when {
        path == from -> to
        path.startsWith("$from/") -> to + path.substring(from.length)
        else -> null
    }

    /**
     * Path-safe filename for a caller-supplied displayName. Slashes and
     * backslashes become `_`, the name is trimmed, and empty, `.` or `..`
     * names return null.
     */
    fun cleanName(displayName: String?): String? {
        val name = displayName?.replace('/', '_')?.replace('\\', '_')?.trim() ?: return null
        if (name.isEmpty() || name == "." || name == "..") return null
        return name
    }

    /** Inserts `(n)` before the extension: `log (2).txt`, `log (2)` for no extension. */
    fun numberedName(name: String, n: Int): String {
        val (base, ext) = splitExtension(name)
        return if (ext.isEmpty()) "$base ($n)" else "$base ($n).$ext"
    }

    /** Base name and extension. A leading dot (`.env`) is not an extension. */
    fun splitExtension(name: String): Pair<String, String> {
        val dot = name.lastIndexOf('.')
        if (dot <= 0 || dot == name.length - 1) return name to ""
        return name.substring(0, dot) to name.substring(dot + 1)
    }
}
