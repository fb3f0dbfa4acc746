/*
 * Holds a snapshot's file and byte totals, its uploaded and reused bytes and its duration in
 * seconds, and writes them to a Gson object under snake_case keys.
 */
package com.jalnevia.strata.backup

import com.google.gson.JsonObject

/** Totals for a snapshot. */
data class SnapshotStats(
  val files: Long,
  val bytes: Long,
  val uploadedBytes: Long,
  val reusedBytes: Long,
  val durationS: Double,
) {
  fun toJson(): JsonObject = JsonObject().apply {
    addProperty("files", files)
    addProperty("bytes", bytes)
    addProperty("uploaded_bytes", uploadedBytes)
    addProperty("reused_bytes", reusedBytes)
    addProperty("duration_s", durationS)
  }
}
