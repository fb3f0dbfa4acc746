package com.jalnevia.strata.ui.albums

/** Copying full albums to Strata: the folder-naming logic, kept free of Android. */
internal object AlbumCopy {

    /** Root folder album copies land under. */
    const val ROOT = "Pictures"

    /** The Strata folder an album should land in: "<Pictures>/<album>". Album names can
     *  be anything (slashes, odd characters), so this keeps the result well-formed. */
    fun folder(album: String): String {
        val safe = album
            // a slash would nest an accidental sub-folder we didn't ask for
            .replace('/', '-').replace('\\', '-')
            .trim().trimStart('.', ' ')
            // keep it a sane length
            .take(80)
            .ifEmpty { "Album" }
        return "$ROOT/$safe"
    }

    /** Every ancestor of a folder path, shallowest first — "Pictures/A/B" →
     *  ["Pictures", "Pictures/A", "Pictures/A/B"], so each level can be created in turn. */
    fun parents(folder: String): List<String> {
        val parts = folder.split('/').filter { it.isNotEmpty() }
        return parts.indices.map { i -> parts.subList(0, i + 1).joinToString("/") }
    }
}
