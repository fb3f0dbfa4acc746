/*
 * Holds one set's name, file count and byte count, and maps it to and from a Gson object under the
 * same three keys; fromJson turns a missing count into 0.
 */
package com.jalnevia.strata.backup

import com.google.gson.JsonObject

/** Size of one set within a snapshot. */
data class SetSummary(val name: String, val files: Long, val bytes: Long) {
  fun toJson(): JsonObject = JsonObject().apply {
    addProperty("name", name)
    addProperty("files", files)
    addProperty("bytes", bytes)
  }

  companion object {
    fun fromJson(o: JsonObject): SetSummary = SetSummary(
      name = o.str("name").orEmpty(),
      files = if (o.has("files")) o["files"].asLong else 0L,
      bytes = if (o.has("bytes")) o["bytes"].asLong else 0L,
    )
  }
}
