package com.jalnevia.strata.data

import android.content.Context
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.jalnevia.strata.backup.AtomicFiles
import java.io.File

/**
 * ClientConfigStore — persists the client-config document on disk.
 *
 * The fetched document is stored in one atomic file. The ids of notices already shown
 * are kept in a separate JSON file.
 */
class ClientConfigStore(private val dir: File) {

    private val configFile = File(dir, "client_config.json")
    private val noticesFile = File(dir, "client_notices.json")

    // -- internal JSON I/O ---------------------------------------------------------------

    private fun readObject(file: File): JsonObject? = runCatching {
        // Any failure, whether a missing file, unreadable text, malformed JSON or a non-object
        // root, yields null rather than throwing.
        JsonParser.parseString(file.readText(Charsets.UTF_8)).asJsonObject
    }.getOrNull()

    // -- public API ----------------------------------------------------------------------

    /**
     * Return the stored [ClientConfig]. Falls back to [ClientConfig.DEFAULT] when no
     * persisted document is present or when parsing fails.
     */
    @Synchronized
    fun load(): ClientConfig {
        val obj = readObject(configFile) ?: return ClientConfig.DEFAULT
        // A document without an object under "config" counts as absent, so callers get DEFAULT
        // instead of an error.
        val inner = obj.get("config")?.takeIf { it.isJsonObject }?.asJsonObject ?: return ClientConfig.DEFAULT
        return ClientConfig.fromJson(inner)
    }

    /** Return the epoch-ms timestamp of the last fetch, or 0 when none. */
    @Synchronized
    fun fetchedAt(): Long {
        val obj = readObject(configFile) ?: return 0L
        val ts = obj.get("fetched_at")
        // A missing or non-primitive timestamp reads as 0, the same as never fetched.
        return if (ts != null && ts.isJsonPrimitive) ts.asLong else 0L
    }

    /**
     * Parse and persist [body]. Returns the [ClientConfig] on success, `null` when [body]
     * fails validation (the current config is unchanged in that case).
     */
    @Synchronized
    fun save(body: String, nowMs: Long = System.currentTimeMillis()): ClientConfig? {
        // Validation runs before anything is written, so a rejected body leaves the stored
        // document untouched.
        val cfg = ClientConfig.parse(body) ?: return null
        val doc = JsonObject().apply {
            addProperty("fetched_at", nowMs)
            // The raw body is stored rather than cfg, so load() rebuilds the config through
            // fromJson on each read.
            add("config", JsonParser.parseString(body).asJsonObject)
        }
        // The file holds {"fetched_at": ms, "config": {...}}, written atomically so readers never
        // see a partial document.
        AtomicFiles.write(configFile, doc.toString().toByteArray(Charsets.UTF_8))
        return cfg
    }

    // -- seen-notice tracking -------------------------------------------------------------

    /** Return the set of notice ids that have already been displayed. */
    @Synchronized
    fun seenNotices(): Set<String> {
        val obj = readObject(noticesFile) ?: return emptySet()
        val seen = obj.get("seen")
        if (seen == null || !seen.isJsonArray) return emptySet()
        // Non-primitive entries are dropped and duplicates collapse into one id.
        return seen.asJsonArray.mapNotNull { if (it.isJsonPrimitive) it.asString else null }.toSet()
    }

    /** Record that notice [id] has been shown. Idempotent. */
    @Synchronized
    fun markSeen(id: String) {
        val updated = seenNotices() + id
        val doc = JsonObject().apply {
            // Sorting keeps the file content the same for the same set of ids.
            add("seen", JsonArray().also { arr -> updated.sorted().forEach { arr.add(it) } })
        }
        AtomicFiles.write(noticesFile, doc.toString().toByteArray(Charsets.UTF_8))
    }

    /**
     * Emit notices that fire at [nowMs], skip already-seen ids, and mark each emitted id so
     * it is not shown again.
     *
     * When [filter] is provided, only notices satisfying it are emitted and marked; others
     * are silently skipped (and will appear again on a future [takeNotices] call).
     */
    @Synchronized
    fun takeNotices(
        config: ClientConfig,
        nowMs: Long = System.currentTimeMillis(),
        filter: (ClientNotice) -> Boolean = { true },
    ): List<ClientNotice> {
        val fresh = ClientPolicy.noticesToShow(config, seenNotices(), nowMs)
            .filter(filter)
        // Ids are marked before returning, so a notice counts as shown even if the caller never
        // displays it. Each markSeen rereads and rewrites the file.
        fresh.forEach { markSeen(it.id) }
        return fresh
    }

    // -- companion / Application wiring ---------------------------------------------------

    companion object {
        /** In-process cache of the current config. */
        @Volatile
        private var cached: ClientConfig? = null

        fun forContext(context: Context): ClientConfigStore =
            ClientConfigStore(context.applicationContext.filesDir)

        /** Current in-process config; lazily loaded from disk on first access. */
        fun current(context: Context): ClientConfig {
            // The volatile field is read once into a local so the null check and the return see
            // the same value.
            var c = cached
            if (c == null) {
                val loaded = forContext(context).load()
                c = synchronized(this) { cached ?: loaded.also { cached = it } }
            }
            return c
        }

        /** Publish [config] so all in-process readers see the new value without a restart. */
        fun publish(config: ClientConfig) {
            // This updates memory only; save() is what persists to disk.
            synchronized(this) { cached = config }
        }
    }
}
