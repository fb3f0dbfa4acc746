package com.jalnevia.strata.organize

/**
 * What the worker proposes to do: how many changes, moves, renames and new folders, and how many
 * duplicates it found and how many bytes they take up.
 */
data class OrganizeSummary(
    val changes: Int = 0,
    val moves: Int = 0,
    val renames: Int = 0,
    val newFolders: Int = 0,
    val duplicates: Int = 0,
    val duplicateBytes: Long = 0,
)
