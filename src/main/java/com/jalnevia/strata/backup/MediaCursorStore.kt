package com.jalnevia.strata.backup

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File

/**
 * Per-(destination, set) MediaStore cursors, persisted as a small JSON object in one file:
 * `{ "<destinationId>/<set>": { "<volume>": {"generation": g, "date_modified": d} } }`.
 *
 * Every read-modify-write goes through [root] (parse-or-empty) and ends in a single
 * [AtomicFiles.write], all `@Synchronized`.
 */
class MediaCursorStore(private val file: File) {

    /** Parse-or-empty: an unreadable or missing file yields an empty object. */
    @Synchronized
    private fun root(): JsonObject =
        runCatching { JsonParser.parseString(file.readText()).asJsonObject }.getOrElse { JsonObject() }

    @Synchronized
    fun load(destinationId: String, set: String = "photos"): Map<String, VolumeCursor> {
        // An unknown destination/set pair gives an empty map.
        val perDest = root().getAsJsonObject(key(destinationId, set)) ?: return emptyMap()
        return perDest.entrySet().associate { (volume, o) ->
            val obj = o.asJsonObject
            volume to VolumeCursor(
                generation = obj["generation"]?.asLong ?: -1L,
                dateModified = obj["date_modified"]?.asLong ?: -1L,
            )
        }
    }

    @Synchronized
    fun save(destinationId: String, cursors: Map<String, VolumeCursor>, set: String = "photos") {
        val r = root()
        // This replaces the whole entry for this destination/set, so volumes absent from cursors
        // are dropped. Other entries are kept, but a corrupt file parses as empty and is
        // overwritten.
        r.add(
            key(destinationId, set),
            JsonObject().apply {
                cursors.forEach { (volume, c) ->
                    add(
                        volume,
                        JsonObject().apply {
                            addProperty("generation", c.generation)
                            addProperty("date_modified", c.dateModified)
                        },
                    )
                }
            },
        )
        AtomicFiles.write(file, r.toString().toByteArray())
    }

    @Synchronized
    fun forget(destinationId: String) {
        val r = root()
        // The trailing slash in the prefix stops "ab" from matching "abc/…" entries. Every set of
        // the destination is removed.
        r.keySet().filter { it.startsWith("$destinationId/") }.forEach { r.remove(it) }
        AtomicFiles.write(file, r.toString().toByteArray())
    }

    private fun key(destinationId: String, set: String): String = "$destinationId/$set"
}
