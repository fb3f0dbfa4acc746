/*
 * Stores one ScheduledRun per destination id in a single JSON object file. Each call re-reads and
 * parses the whole file, so nothing is cached; put and remove write the whole object back while
 * holding the lock.
 */
package com.jalnevia.strata.backup

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import kotlin.text.Charsets

/**
 * Persists each destination's recorded scheduled run as a JSON object in
 * [file]. A shared lock serializes access across instances; an unreadable
 * or malformed file reads as empty.
 */
class ScheduledRunLedger(private val file: File) {

    /**
     * A read or parse failure, or a top-level value that is not an object, yields an empty object,
     * so a later put writes only its new entry.
     */
    private fun root(): JsonObject =
        runCatching { JsonParser.parseString(file.readText(Charsets.UTF_8)).asJsonObject }
            .getOrNull() ?: JsonObject()

    fun get(destinationId: String): ScheduledRun? = synchronized(LOCK) {
        val entry = root().get(destinationId)
            ?.takeIf { it.isJsonObject }
            ?.asJsonObject
            ?: return@synchronized null
        // An entry missing either field, or holding a non-primitive there, reads as no recorded
        // run.
        val key = entry.get("key")
            ?.takeIf { it.isJsonPrimitive }
            ?.asString
            ?: return@synchronized null
        val targetMs = entry.get("target_ms")
            ?.takeIf { it.isJsonPrimitive }
            ?.asLong
            ?: return@synchronized null
        ScheduledRun(key, targetMs)
    }

    fun put(destinationId: String, run: ScheduledRun) {
        synchronized(LOCK) {
            val root = root()
            root.add(
                destinationId,
                JsonObject().apply {
                    addProperty("key", run.key)
                    addProperty("target_ms", run.targetMs)
                },
            )
            AtomicFiles.write(file, root.toString().toByteArray(Charsets.UTF_8))
        }
    }

    fun remove(destinationId: String) {
        synchronized(LOCK) {
            val root = root()
            // Writes only when the id was present, so removing an absent destination leaves the
            // file untouched.
            if (root.remove(destinationId) != null) {
                AtomicFiles.write(file, root.toString().toByteArray(Charsets.UTF_8))
            }
        }
    }

    private companion object {
        /**
         * Lives in the companion, so it serializes calls across every ledger instance, even ones
         * on different files.
         */
        val LOCK = Any()
    }
}
