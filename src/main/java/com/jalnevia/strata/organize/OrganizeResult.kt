package com.jalnevia.strata.organize

/** Outcome of apply/undo. */
data class OrganizeResult(
    val applied: Int = 0,
    val moved: Int = 0,
    val trashed: Int = 0,
    val renumbered: Int = 0,
    val skipped: Int = 0,
    val foldersCreated: Int = 0,
    val undone: Int? = null,
    val undoSkipped: Int = 0,
)
