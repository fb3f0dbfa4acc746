package com.jalnevia.strata.backup

import android.content.Context
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Strata's own device identity and configured backup destinations, kept in one small JSON file under
 * `filesDir/backup/`.
 */
class BackupConfigStore(private val file: File) {

    // In-process monitor for the config file, keyed on its normalized path, so every
    // `BackupConfigStore` instance over the same file contends on it and read-modify-write
    // sequences cannot interleave.
    private val lock: Any = lockFor(file)

    /** A store over Strata's configuration file inside [context]'s `filesDir`. */
    constructor(context: Context) : this(File(context.applicationContext.filesDir, "backup/config.json"))

    /**
     * A missing, unreadable or non-object file reads as an empty object, so the next write
     * replaces it with only the keys set from then on.
     */
    private fun readRoot(): JsonObject = runCatching {
        file.readText().let { JsonParser.parseString(it).asJsonObject }
    }.getOrNull() ?: JsonObject()

    private fun writeRoot(root: JsonObject) {
        AtomicFiles.write(file, root.toString().toByteArray(Charsets.UTF_8))
    }

    /**
     * This device's stable identity token, created from a random UUID on first use.
     */
    fun deviceId(): String = synchronized(lock) {
        val root = readRoot()
        // An empty stored id counts as absent and is overwritten with a fresh one.
        root.str("device_id")?.takeIf { it.isNotEmpty() }?.let { return it }
        val id = UUID.randomUUID().toString()
        root.addProperty("device_id", id)
        writeRoot(root)
        id
    }

    /**
     * The persisted device id, or null if none has been stored yet.
     */
    fun storedDeviceId(): String? = synchronized(lock) {
        readRoot().str("device_id")?.takeIf { it.isNotEmpty() }
    }

    /** Replaces this installation's device id with [deviceId], which must not be blank. */
    fun replaceDeviceId(deviceId: String) = synchronized(lock) {
        require(deviceId.isNotBlank()) { "A device id is required" }
        val root = readRoot()
        root.addProperty("device_id", deviceId)
        writeRoot(root)
    }

    /** All configured destinations; entries that fail to parse are skipped. */
    fun destinations(): List<DestinationConfig> = synchronized(lock) {
        readRoot().getAsJsonArray("destinations")
            ?.mapNotNull { runCatching { DestinationConfig.fromJson(it.asJsonObject) }.getOrNull() }
            ?: emptyList()
    }

    /** The destination with [id], or null. */
    fun destination(id: String): DestinationConfig? = destinations().firstOrNull { it.id == id }

    /** Adds a new destination or replaces an existing one by [id], storing the list sorted by creation time. */
    fun save(config: DestinationConfig) = synchronized(lock) {
        // destinations() takes the same monitor again; JVM monitors are reentrant, so this nests
        // without blocking. Entries that failed to parse are not carried into the rewritten list.
        val all = destinations().filterNot { it.id == config.id } + config
        val root = readRoot()
        root.add("destinations", JsonArray().also {
            all.sortedBy { d -> d.createdAt }.forEach { d -> it.add(d.toJson()) }
        })
        // A save never leaves the file without a device id, even on first use.
        if (root.str("device_id").isNullOrEmpty()) root.addProperty("device_id", UUID.randomUUID().toString())
        writeRoot(root)
    }

    /** Removes the destination with [id], if present. */
    fun remove(id: String) = synchronized(lock) {
        val root = readRoot()
        root.add("destinations", JsonArray().also {
            // The list is rebuilt from parsed entries, so unparseable ones are dropped here too.
            destinations().filterNot { d -> d.id == id }.forEach { d -> it.add(d.toJson()) }
        })
        writeRoot(root)
    }

    /**
     * Whether the battery-optimization guidance prompt has already been offered.
     */
    fun batteryGuidanceOffered(): Boolean = synchronized(lock) {
        readRoot().get("battery_guidance_offered")?.asBoolean ?: false
    }

    /** Records that the battery-optimization guidance prompt has been offered. */
    fun markBatteryGuidanceOffered() = synchronized(lock) {
        val root = readRoot()
        root.addProperty("battery_guidance_offered", true)
        writeRoot(root)
    }

    private companion object {
        /**
         * Process-scoped monitor per normalized file path; `computeIfAbsent` creates each one
         * atomically.
         */
        val locks = ConcurrentHashMap<String, Any>()

        /**
         * Normalizing maps relative and absolute spellings of one path, such as "a/../config.json"
         * and "config.json", to the same monitor. Entries are never removed: one per distinct path
         * for the process lifetime.
         */
        fun lockFor(file: File): Any = locks.computeIfAbsent(file.absoluteFile.normalize().path) { Any() }
    }
}
