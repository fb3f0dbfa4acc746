package com.jalnevia.strata.provider

/** The provider-visible effects of one `/changes` drain. */
data class DriveChangePlan(
    /** Cached folders changed in place or newly referenced: invalidate, notify. */
    val refreshFolders: Set<String> = emptySet(),
    /** Directories whose whole cached subtrees are dropped. */
    val dropTrees: Set<String> = emptySet(),
    /** Moves in the order they apply: `(oldPath, newPath)`. */
    val moves: List<Pair<String, String>> = emptyList(),
    /** Removed paths. */
    val removed: Set<String> = emptySet(),
    /** Whether the rows carried move information; removals then also forget recents. */
    val moveRows: Boolean = false,
) {
    val isEmpty: Boolean
        get() = refreshFolders.isEmpty() && dropTrees.isEmpty() &&
            moves.isEmpty() && removed.isEmpty()

    /**
     * A dropped tree matches when rebasing folder onto that tree's own path gives a non-null
     * result.
     */
    fun affects(folder: String): Boolean = folder in refreshFolders ||
            dropTrees.any { DocumentIds.rebase(folder, it, it) != null }

    /** Follows `path` through moves and removals; null if it vanished. */
    fun follow(path: String): String? {
        var followed = path
        // Moves apply in list order, so a move from a to b followed by one from b to c ends at c;
        // a null rebase leaves the path as it was.
        for ((from, to) in moves) followed = DocumentIds.rebase(followed, from, to) ?: followed
        // Removals are checked against the path after all moves.
        return if (removed.any { DocumentIds.rebase(followed, it, it) != null }) null else followed
    }
}
