package com.jalnevia.strata.backup

import com.google.gson.JsonObject

/** A user-added backup folder: a SAF tree the user picked, persisted as JSON. */
data class FolderSetConfig(val label: String, val treeUri: String) {
    val set: String get() = BackupSets.folder(label)

    fun toJson(): JsonObject = JsonObject().apply {
        addProperty("label", label)
        addProperty("tree_uri", treeUri)
    }

    companion object {
        /**
         * A missing label falls back to "Folder" and a missing tree URI to an empty string.
         */
        fun fromJson(o: JsonObject) =
            FolderSetConfig(o.str("label") ?: "Folder", o.str("tree_uri") ?: "")
    }
}
