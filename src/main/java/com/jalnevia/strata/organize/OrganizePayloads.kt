package com.jalnevia.strata.organize

import com.google.gson.JsonArray
import com.google.gson.JsonObject

/**
 * Request bodies for the organize endpoints.
 *
 * An empty or blank instruction is treated as "not given", so the field is
 * only sent when it has text.
 */
object OrganizePayloads {
    /** Longest instruction that is sent; longer text is cut. */
    const val MAX_INSTRUCTION = 300

    /** Body for planning a run. */
    fun plan(options: OrganizeOptions): JsonObject =
        JsonObject().apply {
            addProperty("path", options.path)
            addProperty("recursive", options.recursive)
            addProperty("sort", options.sort)
            addProperty("rename", options.rename)
            addProperty("duplicates", options.duplicates)
            // Trimming first makes whitespace-only text count as not given, and the cut to
            // MAX_INSTRUCTION applies to the trimmed text.
            options.instruction.trim().takeIf { it.isNotEmpty() }?.let {
                addProperty("instruction", it.take(MAX_INSTRUCTION))
            }
        }

    /** Body for applying the chosen ops of a run, with optional per-op destinations. */
    fun apply(
        runId: String,
        opIds: List<String>,
        destinations: Map<String, String> = emptyMap(),
    ): JsonObject =
        JsonObject().apply {
            addProperty("run_id", runId)
            add("ops", JsonArray().apply {
                // distinct() keeps the first occurrence of each id in its given order, so a
                // repeated id is sent once.
                for (opId in opIds.distinct()) {
                    add(JsonObject().apply {
                        addProperty("op_id", opId)
                        // An op without an entry gets no "to" field; entries keyed by ids absent
                        // from opIds are never sent.
                        destinations[opId]?.let { addProperty("to", it) }
                    })
                }
            })
        }

    /** Body that only names a run. */
    fun runId(runId: String): JsonObject = JsonObject().apply { addProperty("run_id", runId) }
}
