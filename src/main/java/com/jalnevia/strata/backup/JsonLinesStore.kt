package com.jalnevia.strata.backup

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.io.Writer

/**
 * Append-log key/value store.
 *
 * Each line is `{"k": <key>, "v": <value>}`; a delete appends
 * `{"k": <key>, "del": true}`. A crash can only lose the line being
 * written (torn final line → skipped on load).
 *
 * The file compacts (atomic replace with the live entries) when the line count
 * exceeds both a floor and twice the live count.
 */
internal open class JsonLinesStore(private val file: File) {

    /**
     * Re-putting a key keeps its position, so keys(), values() and compaction follow first-put
     * order.
     */
    private val map = LinkedHashMap<String, JsonObject>()
    private var writer: Writer? = null
    private var lines = 0

    init {
        load()
    }

    val size: Int @Synchronized get() = map.size

    val lineCount: Int @Synchronized get() = lines

    @Synchronized
    fun get(key: String): JsonObject? = map[key]

    @Synchronized
    fun keys(): List<String> = map.keys.toList()

    @Synchronized
    fun values(): List<Pair<String, JsonObject>> = map.entries.map { it.key to it.value }

    @Synchronized
    fun put(key: String, value: JsonObject) {
        map[key] = value
        append(JsonObject().apply {
            addProperty("k", key)
            add("v", value)
        })
    }

    @Synchronized
    fun remove(key: String) {
        // Removing an absent key writes nothing.
        if (map.remove(key) == null) return
        append(JsonObject().apply {
            addProperty("k", key)
            addProperty("del", true)
        })
    }

    @Synchronized
    fun flush() {
        // Appends stay in the 8192-char buffer until flush, close or compaction.
        writer?.flush()
    }

    /** Rewrite the file as one line per live entry (atomic replace). */
    @Synchronized
    fun compact() {
        // Closing flushes buffered lines before the rewrite, and the next append reopens the
        // replaced file.
        writer?.close()
        writer = null
        val body = StringBuilder()
        for ((k, v) in map) {
            body.append(JsonObject().apply {
                addProperty("k", k)
                add("v", v)
            }.toString()).append('\n')
        }
        AtomicFiles.write(file, body.toString().toByteArray(Charsets.UTF_8))
        lines = map.size
    }

    @Synchronized
    fun close() {
        writer?.close()
        writer = null
    }

    private fun append(record: JsonObject) {
        // The let always yields null, so the elvis always builds the writer and only creates
        // missing parent directories first. The file opens in append mode on the first write.
        val w = writer ?: BufferedWriter(
            file.parentFile?.let { it.mkdirs(); null }
            ?: OutputStreamWriter(FileOutputStream(file, true), Charsets.UTF_8),
            8192,
        ).also { writer = it }
        w.write(record.toString())
        w.write("\n")
        // E.g. 1001 lines with 400 live entries compacts. With 600 live entries it waits until
        // 1201 lines.
        lines++
        if (lines > COMPACT_MIN_LINES && lines > map.size * 2) compact()
    }

    private fun load() {
        if (!file.isFile) return
        file.bufferedReader(Charsets.UTF_8).use { reader ->
            for (line in reader.lineSequence()) {
                if (line.isBlank()) continue
                // A torn tail line (crash mid-append) fails to parse: skip it,
                // the rest of the log is intact.
                val record = runCatching { JsonParser.parseString(line).asJsonObject }.getOrNull()
                    ?: continue
                val key = record.get("k")?.takeIf { it.isJsonPrimitive }?.asString ?: continue
                // Counted once the key parses, even if the value is then skipped, so such records
                // still weigh toward compaction.
                lines++
                if (record.get("del")?.asBoolean == true) {
                    map.remove(key)
                } else {
                    val value = record.get("v")?.takeIf { it.isJsonObject }?.asJsonObject ?: continue
                    map[key] = value
                }
            }
        }
    }

    companion object {
        /** Below this many total lines the file is always left to grow. */
        const val COMPACT_MIN_LINES = 1000
    }
}
