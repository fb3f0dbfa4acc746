package com.jalnevia.strata.data

import com.google.gson.JsonArray
import com.google.gson.JsonObject

/**
 * The dashboard's POST bodies, built as JsonObjects. Field names are the server contract.
 */
object DashboardPayloads {

    fun rename(deviceId: String, name: String) = JsonObject().apply {
        addProperty("device_id", deviceId)
        // Only the name is trimmed. The device id is sent as given.
        addProperty("name", name.trim())
    }

    /**
     * Deletes a device's snapshots and files into trash; sessions are not revoked.
     */
    fun deleteBackup(deviceId: String) = JsonObject().apply {
        // All four flags are fixed, so callers cannot request a partial or permanent delete here.
        addProperty("device_id", deviceId)
        addProperty("delete_snapshots", true)
        addProperty("delete_files", true)
        addProperty("to_trash", true)
        addProperty("revoke_sessions", false)
    }

    fun pin(snapshotId: String, pinned: Boolean) = JsonObject().apply {
        addProperty("snapshot_id", snapshotId)
        addProperty("pinned", pinned)
    }

    /**
     * Trash ids body; `to` is only sent when given.
     */
    fun trashIds(ids: List<String>, to: String?) = JsonObject().apply {
        // Ids are sent in the given order. An empty list sends an empty array.
        add("trash_ids", JsonArray().also { a -> ids.forEach(a::add) })
        // A null destination leaves the key out entirely instead of sending JSON null.
        if (to != null) addProperty("to", to)
    }

    fun versionRestore(path: String, versionId: String, asCopy: Boolean) = JsonObject().apply {
        addProperty("path", path)
        addProperty("version_id", versionId)
        addProperty("as_copy", asCopy)
    }
}
