package com.jalnevia.strata.backup

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import kotlin.io.readText
import kotlin.text.Charsets

/**
 * The local checkpoint that lets an interrupted **restore** resume instead of starting over: a
 * single file, written atomically, holding the run's identity and the set of accepted items.
 *
 * All of this is best-effort: a corrupt or missing file degrades cleanly to a fresh run.
 */
class ResumeCheckpoint(private val file: File) {

    /** Recovered checkpoint state: the run's identity plus the per-item set. */
    data class State(
        val snapshotId: String,
        val nextSeq: Int,
        val mode: String,
        val accepted: Set<String>,
    )

    /**
     * The recovered state, or null when nothing usable is present (missing, torn, or without a
     * snapshot id).
     */
    @Synchronized
    fun load(): State? {
        /**
         * Any read or parse failure yields null and so a fresh run. That includes valid JSON that
         * is not an object.
         */
        val json = runCatching {
            JsonParser.parseString(file.readText(Charsets.UTF_8)).asJsonObject
        }.getOrNull() ?: return null
        /**
         * A blank or absent snapshot id cannot be matched to a run, so the file counts as no
         * checkpoint.
         */
        val snapshotId = json.str("snapshot_id")?.takeIf { it.isNotBlank() } ?: return null
        /**
         * Non-primitive entries are dropped one by one rather than discarding the whole set.
         */
        val accepted = json.getAsJsonArray("accepted")
            ?.mapNotNull { element -> element.takeIf { it.isJsonPrimitive }?.asString } ?: emptyList()
        return State(
            snapshotId = snapshotId,
            nextSeq = json.get("next_seq")?.asInt ?: 0,
            mode = json.str("mode") ?: "full",
            accepted = accepted.toHashSet(),
        )
    }

    /** Persists [state] atomically. */
    @Synchronized
    fun save(state: State) {
        val json = JsonObject().apply {
            addProperty("snapshot_id", state.snapshotId)
            addProperty("next_seq", state.nextSeq)
            addProperty("mode", state.mode)
            add(
                "accepted",
                JsonArray().apply { state.accepted.sorted().forEach { add(it) } },
            )
        }
        AtomicFiles.write(file, json.toString().toByteArray(Charsets.UTF_8))
    }

    /** Deletes the checkpoint. */
    @Synchronized
    fun clear() {
        // The delete result is ignored, since a missing file already means no checkpoint.
        file.delete()
    }

    /**
     * NUL joins the parts, so set "a" with path "b/c" and set "a/b" with path "c" give different
     * keys, as long as neither part contains NUL.
     */
    companion object {
        /** The key under which an item's accepted-state is recorded, set plus path. */
        fun key(set: String, path: String): String = "$set\u0000$path"

        /** Opens the checkpoint backing [destinationId]'s restore in [dir]. */
        fun forDestination(dir: File, destinationId: String): ResumeCheckpoint =
            ResumeCheckpoint(File(dir, "${BackupPaths.segment(destinationId)}.json"))
    }
}
