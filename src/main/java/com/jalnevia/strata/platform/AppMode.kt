package com.jalnevia.strata.platform

/**
 * Which home the app is showing: the whole Files surface, or Photos alone.
 *
 * Looked up by name, ignoring case.
 */
enum class AppMode {
    FILES,
    GALLERY;

    companion object {
        /**
         * Null or unknown names give null rather than throwing as valueOf would.
         */
        fun of(name: String?): AppMode? = entries.firstOrNull { it.name.equals(name, true) }
    }
}
