/*
 * Holds one proposed file operation, either a move to a target path or a trash, as built by
 * OrganizeJson. The constants name the accepted kinds and which source proposed it.
 */
package com.jalnevia.strata.organize

data class OrganizeOp(
    val opId: String,
    val kind: String,
    val path: String,
    val to: String?,
    val name: String,
    val newName: String?,
    val folder: String?,
    val newFolder: Boolean,
    val moved: Boolean,
    val renamed: Boolean,
    val size: Long,
    val by: String,
    val reason: String,
    val duplicateOf: String?,
    val selected: Boolean,
) {
    val isTrash: Boolean get() = kind == KIND_TRASH
    val byScriber: Boolean get() = by == BY_SCRIBER

    companion object {
        const val KIND_MOVE = "move"
        const val KIND_TRASH = "trash"
        const val BY_SCRIBER = "scriber"
        const val BY_RULES = "rules"
    }
}
