/*
 * Combines the server's begin response with the SnapshotStart the caller already has; snapshotId
 * is read from that start.
 */
package com.jalnevia.strata.backup

import com.google.gson.JsonObject

data class BeginResult(
    val start: SnapshotStart,
    val mode: String = "full",
    val resumed: Boolean = false,
    val nextSeq: Int = 0,
    val acceptedSoFar: Long = 0,
    val carriedFiles: Long = 0,
) {
    val snapshotId: String get() = start.snapshotId

    companion object {
        /**
         * Each field falls back to its default when it is absent or not of the expected JSON kind.
         * For example, {"resumed": true} gives mode "full", nextSeq 0, acceptedSoFar 0 and
         * carriedFiles 0.
         */
        fun fromJson(response: JsonObject, start: SnapshotStart) = BeginResult(
            start = start,
            mode = response.str("mode") ?: "full",
            resumed = response["resumed"]?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false,
            nextSeq = response["next_seq"]?.takeIf { it.isJsonPrimitive }?.asInt ?: 0,
            acceptedSoFar = response["accepted"]?.takeIf { it.isJsonPrimitive }?.asLong ?: 0,
            carriedFiles = response["carried"]?.takeIf { it.isJsonObject }?.asJsonObject
                ?.get("files")?.takeIf { it.isJsonPrimitive }?.asLong ?: 0,
        )
    }
}
