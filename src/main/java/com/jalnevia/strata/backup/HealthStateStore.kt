/*
 * Reads and writes HealthState as UTF-8 JSON in one file, with both methods synchronized on this
 * store instance.
 */
package com.jalnevia.strata.backup

import com.google.gson.JsonParser
import java.io.File

/** The JSON file backing [HealthState], stored as plain JSON. */
class HealthStateStore(private val file: File) {
    @Synchronized
    fun load(): HealthState {
        // A missing, unreadable or non-object file becomes null, and so the default state.
        val o = runCatching { JsonParser.parseString(file.readText(Charsets.UTF_8)).asJsonObject }.getOrNull()
        return HealthState.fromJson(o)
    }

    @Synchronized
    fun save(state: HealthState) {
        AtomicFiles.write(file, state.toJson().toString().toByteArray(Charsets.UTF_8))
    }
}
