package com.jalnevia.strata.backup

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

/**
 * The persisted outcome of a single backup run: destination, trigger, timing, status, counts,
 * an optional first error and snapshot id, the rolled-up [state], a stable [firstErrorCode]
 * and the per-set breakdown [sets]. Serialized to and from JSON by [toJson] and [fromJson].
 *
 * [state] and [firstErrorCode] may be absent on older records; [effectiveState] then falls
 * back to [status]. [sets] is empty when no per-set breakdown was recorded.
 */
data class RunRecord(
    val destinationId: String,
    val destinationLabel: String,
    val trigger: String,
    val startedAt: Long,
    val finishedAt: Long,
    val status: String,
    val files: Long,
    val bytes: Long,
    val uploadedBytes: Long,
    val errorCount: Int,
    val firstError: String?,
    val snapshotId: String?,
    /** Rolled-up run state (see [stateOf]); null when not recorded. */
    val state: String? = null,
    /** The stable failure code for this run, if any. */
    val firstErrorCode: String? = null,
    val sets: List<SetSummary> = emptyList(),
) {
    /** Whether the run finished with status `"complete"`. */
    val isSuccess: Boolean get() = status == "complete"

    /** The rolled-up [state], or the recorded [status] when no state was stored. */
    val effectiveState: String get() = state ?: status

    fun toJson(): JsonObject = JsonObject().apply {
        addProperty("destination_id", destinationId)
        addProperty("destination_label", destinationLabel)
        addProperty("trigger", trigger)
        addProperty("started_at", startedAt)
        addProperty("finished_at", finishedAt)
        addProperty("status", status)
        addProperty("files", files)
        addProperty("bytes", bytes)
        addProperty("uploaded_bytes", uploadedBytes)
        addProperty("error_count", errorCount)
        // Null optional fields are left out rather than written as JSON null. fromJson then reads
        // the missing keys back as null.
        if (firstError != null) addProperty("first_error", firstError)
        if (snapshotId != null) addProperty("snapshot_id", snapshotId)
        if (state != null) addProperty("state", state)
        if (firstErrorCode != null) addProperty("first_error_code", firstErrorCode)
        // An empty sets list is not written. fromJson turns the missing key back into an empty
        // list, so the value survives a round trip.
        if (sets.isNotEmpty()) {
            add("sets", JsonArray().apply { sets.forEach { add(it.toJson()) } })
        }
    }

    companion object {
        /**
         * Rolls a run's evidence up into its persisted state: storage-full wins; otherwise
         * partial media access applies unless the run already `"failed"` or was
         * `"interrupted"`; otherwise the [status] stands.
         */
        fun stateOf(status: String, storageFull: Boolean, mediaPartial: Boolean): String =
            when {
                // The order of the branches matters. For example, stateOf("failed", true, true)
                // gives storage_full, but stateOf("failed", false, true) stays "failed".
                storageFull -> STATE_STORAGE_FULL
                mediaPartial && status != "failed" &&
                    status != "interrupted" -> STATE_PARTIAL_MEDIA_ACCESS
                else -> status
            }

        const val STATE_PARTIAL_MEDIA_ACCESS = "partial_media_access"
        const val STATE_STORAGE_FULL = "storage_full"

        const val STATUS_WAITING = "waiting"

        /**
         * Missing keys get defaults instead of failing. The ids become empty strings, trigger
         * becomes "manual", numbers become 0, and a missing status reads as "failed".
         */
        fun fromJson(o: JsonObject): RunRecord {
            fun s(k: String) = o.str(k)
            // Only an absent key gets the default 0. A key that is present is always read with
            // asLong.
            fun l(k: String) = o.get(k)?.asLong ?: 0L
            fun i(k: String) = o.get(k)?.asInt ?: 0
            val setsElement = o.get("sets")
            val parsedSets = if (setsElement != null && setsElement.isJsonArray) {
                // Array elements that are not JSON objects are dropped, so one bad entry does not
                // reject the whole record.
                setsElement.asJsonArray.mapNotNull { element: JsonElement ->
                    val obj = element.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
                    SetSummary.fromJson(obj)
                }
            } else {
                emptyList()
            }
            return RunRecord(
                destinationId = s("destination_id").orEmpty(),
                destinationLabel = s("destination_label").orEmpty(),
                trigger = s("trigger") ?: "manual",
                startedAt = l("started_at"),
                finishedAt = l("finished_at"),
                status = s("status") ?: "failed",
                files = l("files"),
                bytes = l("bytes"),
                uploadedBytes = l("uploaded_bytes"),
                errorCount = i("error_count"),
                firstError = s("first_error"),
                snapshotId = s("snapshot_id"),
                state = s("state"),
                firstErrorCode = s("first_error_code"),
                sets = parsedSets,
            )
        }
    }
}
