package com.jalnevia.strata.backup

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File

/** Records the time of each destination's last successful run, in a plain JSON file
 *  keyed by destination id. */
class HealthSuccessStore(private val file: File) {
    @Synchronized
    private fun root(): JsonObject =
        runCatching {
            // A missing or corrupt file reads as an empty object, so get returns null and record
            // starts from zero.
            JsonParser.parseString(file.readText(Charsets.UTF_8)).asJsonObject
        }.getOrElse { JsonObject() }

    @Synchronized
    fun get(destinationId: String): Long? =
        root().get(destinationId)?.takeIf { it.isJsonPrimitive }?.asLong

    /** Only moves a destination's time forward; a time not newer than the recorded one is ignored. */
    @Synchronized
    fun record(destinationId: String, finishedAt: Long) {
        val obj = root()
        // A non-primitive entry counts as 0, so any positive time replaces it.
        val previous = obj.get(destinationId)?.takeIf { it.isJsonPrimitive }?.asLong ?: 0L
        // An equal time also returns early, so repeated reports of the same finish never rewrite
        // the file.
        if (finishedAt <= previous) return
        obj.addProperty(destinationId, finishedAt)
        AtomicFiles.write(file, obj.toString().toByteArray(Charsets.UTF_8))
    }
}
