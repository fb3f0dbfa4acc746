package com.jalnevia.strata.backup

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File

/**
 * Device-local "quota hold": a JSON ledger of block identities whose push was refused with
 * [CODE_QUOTA_EXCEEDED], together with the remote `used` and `limit` values seen at the time.
 *
 * **Lifecycle:** [held] deletes the whole ledger the first time the remote quota is seen to have
 * grown (used decreased or limit increased). While the quota is unchanged or tighter, the held
 * identities stay held.
 */
class QuotaHold(private val file: File) {
    /**
     * Identities currently held. When both [used] and [limit] are given and the quota has grown
     * since the hold was recorded, the ledger is deleted and nothing is held.
     */
    @Synchronized
    fun held(
        used: Long?,
        limit: Long?,
    ): Set<String> {
        val state = load() ?: return emptySet()
        // Without both current values growth can't be judged, so the hold stays.
        if (used == null || limit == null) return state.keys
        // Example: with stored used 90 and limit 100, seeing used 80 or limit 200 releases
        // everything, while used 95 and limit 100 keeps it.
        return if (limit <= state.limit && used >= state.used) {
            state.keys
        } else {
            file.delete()
            emptySet()
        }
    }

    /** Record [keys] as held after a `quota_exceeded` push rejection. Persists atomically. */
    @Synchronized
    fun record(
        keys: Set<String>,
        used: Long?,
        limit: Long?,
    ) {
        // Empty input leaves the ledger and its used and limit untouched.
        if (keys.isEmpty()) return
        val current = load()
        val merged = (current?.keys ?: emptySet()) + keys
        val out = JsonObject()
        // A null value keeps the stored one, else 0; a stored limit of 0 makes any later positive
        // limit count as growth.
        out.addProperty("used", used ?: current?.used ?: 0L)
        out.addProperty("limit", limit ?: current?.limit ?: 0L)
        val arr = JsonArray()
        // Sorted so equal sets serialize to identical bytes.
        merged.sorted().forEach { arr.add(it) }
        out.add("keys", arr)
        AtomicFiles.write(file, out.toString().toByteArray(Charsets.UTF_8))
    }

    /** Forget the hold. */
    @Synchronized
    fun clear() {
        file.delete()
    }

    /** Reads the ledger; null when the file is missing, unreadable or has no `keys` array. */
    @Synchronized
    fun load(): State? {
        // A missing file, bad JSON or a non-object root all read as no hold.
        val obj = runCatching {
            JsonParser.parseString(file.readText(Charsets.UTF_8)).asJsonObject
        }.getOrNull() ?: return null
        val arr = obj.getAsJsonArray("keys") ?: return null
        val keys = arr.mapNotNull { if (it.isJsonPrimitive) it.asString else null }.toHashSet()
        return State(
            used = obj.get("used")?.asLong ?: 0L,
            limit = obj.get("limit")?.asLong ?: 0L,
            keys = keys,
        )
    }

    data class State(
        val used: Long,
        val limit: Long,
        val keys: Set<String>,
    )

    companion object {
        const val CODE_QUOTA_EXCEEDED = "quota_exceeded"

        /** The hold ledger under [dir], one file per [destinationId]. */
        fun forDestination(
            dir: File,
            destinationId: String,
        ) = QuotaHold(File(dir, "${BackupPaths.segment(destinationId)}.json"))
    }
}
