package com.jalnevia.strata.provider

import com.jalnevia.strata.data.ChangeRow

/**
 * Distills change-feed rows into what the provider must redo locally. A row's action is
 * `create`, `update`, `delete` or `move`; a row that carries an old path is a move from it.
 */
object DriveChangePlanner {

    fun plan(rows: List<ChangeRow>, moveRows: Boolean): DriveChangePlan {
        val refresh = LinkedHashSet<String>()
        val drop = LinkedHashSet<String>()
        val moves = ArrayList<Pair<String, String>>()
        val removed = LinkedHashSet<String>()
        for (row in rows) {
            // Rows whose paths are not drive paths (or name the root) are skipped.
            val path = runCatching { DocumentIds.normalize(row.path) }.getOrNull()?.takeIf { it.isNotEmpty() } ?: continue
            val from = row.oldPath?.let { runCatching { DocumentIds.normalize(it) }.getOrNull() }?.takeIf { it.isNotEmpty() }
            refresh.add(DocumentIds.parentPath(path))
            when {
                from != null -> {
                    moves.add(from to path)
                    refresh.add(DocumentIds.parentPath(from))
                    // A file's old path has no cached subtree; a folder's (or an unknown kind's) does.
                    if (row.isDir != false) drop.add(from)
                    removed.remove(path)
                }
                row.action == DELETE -> {
                    removed.add(path)
                    if (row.isDir != false) drop.add(path)
                }
                // A path that comes back after its removal is no longer removed.
                else -> removed.remove(path)
            }
        }
        return DriveChangePlan(refresh, drop, moves, removed, moveRows)
    }

    private const val DELETE = "delete"
}
