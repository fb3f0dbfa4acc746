package com.jalnevia.strata.ui.viewer

/** Small helpers over an item list. */
object ViewerItems {
    /** Index of the item whose [ViewerItem.key] matches [key]; 0 if it isn't present. */
    fun indexOf(items: List<ViewerItem>, key: String?): Int {
        // A null or missing key gives -1, which becomes 0. An empty list still returns 0, so
        // callers must check the size.
        val index = items.indexOfFirst { it.key == key }
        return index.coerceAtLeast(0)
    }
}
