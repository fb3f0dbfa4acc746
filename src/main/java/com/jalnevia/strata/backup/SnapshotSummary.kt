/*
 * Describes one snapshot for the list and round-trips it through Gson: toJson writes snake_case
 * keys and fromJson reads the same keys back, filling absent fields with defaults so a partial
 * record still loads. Per-set sizes travel as a nested array handled by SetSummary, and status
 * holds one of the companion's string constants, which isComplete compares against.
 */
package com.jalnevia.strata.backup

import com.google.gson.JsonArray
import com.google.gson.JsonNull
import com.google.gson.JsonObject

/** One snapshot within a device directory, shaped for the snapshot list. */
data class SnapshotSummary(
  val snapshotId: String,
  val deviceId: String,
  val status: String,
  val trigger: String,
  val startedAt: String,
  val finishedAt: String?,
  val files: Long,
  val bytes: Long,
  val sets: List<SetSummary>,
  val uploadedBytes: Long? = null,
) {
  val isComplete: Boolean get() = status == STATUS_COMPLETE

  fun toJson(): JsonObject = JsonObject().apply {
    addProperty("snapshot_id", snapshotId)
    addProperty("device_id", deviceId)
    addProperty("status", status)
    addProperty("trigger", trigger)
    addProperty("started_at", startedAt)
    // finished_at is always present, as explicit JSON null while there is no finish time, whereas
    // uploaded_bytes below is left out entirely when unknown.
    if (finishedAt != null) addProperty("finished_at", finishedAt) else add("finished_at", JsonNull.INSTANCE)
    addProperty("files", files)
    addProperty("bytes", bytes)
    add("sets", JsonArray().apply {
      for (s in sets) add(s.toJson())
    })
    if (uploadedBytes != null) addProperty("uploaded_bytes", uploadedBytes)
  }

  companion object {
    const val STATUS_COMPLETE = "complete"
    const val STATUS_PARTIAL = "partial"
    const val STATUS_FAILED = "failed"
    const val STATUS_RUNNING = "running"
    const val STATUS_INTERRUPTED = "interrupted"

    /**
     * Example: "uploaded_bytes": -5 loads as 0 and "uploaded_bytes": "12" loads as null, since
     * only numeric primitives are read and negatives are clamped; "files": null loads as 0.
     */
    fun fromJson(o: JsonObject): SnapshotSummary = SnapshotSummary(
      snapshotId = o.str("snapshot_id").orEmpty(),
      deviceId = o.str("device_id").orEmpty(),
      // A missing status falls back to failed.
      status = o.str("status") ?: STATUS_FAILED,
      trigger = o.str("trigger") ?: "manual",
      startedAt = o.str("started_at").orEmpty(),
      finishedAt = o.str("finished_at"),
      files = if (o.has("files") && !o["files"].isJsonNull) o["files"].asLong else 0L,
      bytes = if (o.has("bytes") && !o["bytes"].isJsonNull) o["bytes"].asLong else 0L,
      sets = o.getAsJsonArray("sets")?.map { SetSummary.fromJson(it.asJsonObject) } ?: emptyList(),
      // An absent or non-numeric value means "not known".
      uploadedBytes = o["uploaded_bytes"]?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asLong?.coerceAtLeast(0L),
    )
  }
}
