package com.jalnevia.strata.data

import com.google.gson.JsonArray
import com.google.gson.JsonObject

/**
 * v1.3 payload builders.
 *
 * This object only constructs request bodies so the shapes stay unit-testable in one place.
 * Pure functions — no Android/network.
 */
object V13Payloads {

    /** {event_id, action: keep|restore}. */
    fun resolve(eventId: String, action: String): JsonObject {
        // The check is case-sensitive, so "Keep" throws IllegalArgumentException.
        require(action == "keep" || action == "restore") { "action is keep or restore" }
        return JsonObject().apply {
            addProperty("event_id", eventId)
            addProperty("action", action)
        }
    }

    /** {job_id}. */
    fun jobId(jobId: String): JsonObject = JsonObject().apply { addProperty("job_id", jobId) }

    /**
     * {snapshot_id, selection:[{set}], path?}. Duplicate sets are sent once; a blank path is omitted.
     */
    fun restoreToDrive(snapshotId: String, sets: List<String>, path: String?): JsonObject = JsonObject().apply {
        addProperty("snapshot_id", snapshotId)
        val selection = JsonArray()
        // distinct() keeps the first occurrence order. With an empty list, an empty selection
        // array is still sent.
        for (set in sets.distinct()) {
            selection.add(JsonObject().apply { addProperty("set", set) })
        }
        add("selection", selection)
        // A non-blank path is sent untrimmed.
        if (!path.isNullOrBlank()) addProperty("path", path)
    }
}
