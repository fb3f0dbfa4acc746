package com.jalnevia.strata.backup

object MediaFolders {

    // Conventional shared-storage roots, always offered as folder candidates.
    val COMMON: List<String> = listOf(
        "DCIM/",
        "Pictures/",
        "Pictures/Screenshots/",
        "Movies/",
        "Download/",
        "Documents/"
    )

    fun includes(relativePath: String, folders: List<String>?): Boolean {
        if (folders == null) return true
        val path = relativePath.trimStart('/')
        return folders.any { path.startsWith(it.trimStart('/'), ignoreCase = true) }
    }

    // First- and second-level folders of the given paths, together with the common roots and
    // the current choice, without duplicates and sorted case-insensitively.
    fun candidates(
        relativePaths: Collection<String>,
        current: List<String>?
    ): List<String> = (COMMON + buildSet {
        relativePaths.forEach { raw ->
            val segments = raw.trim('/').split('/').filter { it.isNotEmpty() }
            if (segments.isNotEmpty()) add("${segments[0]}/")
            if (segments.size >= 2) add("${segments[0]}/${segments[1]}/")
        }
    } + current.orEmpty())
        .distinct()
        .sortedBy { it.lowercase() }
}
