package com.jalnevia.strata.backup

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.io.IOException
import java.util.Collections
import java.util.HashSet
import java.util.concurrent.ConcurrentHashMap

fun JsonArray?.orEmptyArray(): JsonArray = this ?: JsonArray()

/**
 * A backup **repository** on some [RepoStorage].
 *
 * Layout:
 * ```
 * repo.json
 * locks/<device_id>.lock
 * snapshots/<device_id>/<snapshot_id>.json
 * blocks/<aa>/<block_id>
 * devices/<device_id>.json
 * ```
 *
 * **Encrypted repositories** declare their encryption parameters in
 * `repo.json`; device and snapshot documents are then stored as
 * **`.json.enc`**, sealed with an AAD bound to the device/snapshot id.
 * The key check in `repo.json` is verified on every [open].
 *
 * Only a repository **newer** than this app refuses to open.
 */
class PortableRepository(
    private val storage: RepoStorage,
    /** Optional directory for on-disk copies of snapshot summaries and
     *  block ids; `null` = no disk caching. Best-effort: a failed read
     *  falls back to the repository. */
    private val cacheDir: File?,
    private val host: String = "android",
    private val pid: Long = currentPid(),
    private val clock: () -> Long = { System.currentTimeMillis() }
) {
    var config: JsonObject? = null
        private set

    /** Present only after [open] on an encrypted repo. */
    var keys: RepoKeys? = null
        private set

    val isEncrypted: Boolean get() = config?.get("encryption")?.isJsonObject == true

    val description: String get() = storage.description

    /** Block ids known to exist in the repository. */
    private val known = ConcurrentHashMap.newKeySet<String>()

    /** Listings of `blocks/<aa>/`, fetched lazily once per touched prefix. */
    private val prefixListings = ConcurrentHashMap<String, MutableSet<String>>()

    // Summaries and block ids of snapshots this process has written or read.
    private val memoryCache = ConcurrentHashMap<String, CachedSnapshot>()

    fun open(passphrase: String?, cachedKeys: RepoKeys?, create: RepoCreateOptions?): RepoKeys? {
        storage.checkAvailable()
        val raw = storage.read(REPO_JSON)
        var keys: RepoKeys? = null
        val repo: JsonObject
        val createdKeys: RepoKeys?
        if (raw == null) {
            if (create == null) {
                throw RepoNotFoundException(storage.description)
            }
            val pair = createRepo(create)
            repo = pair.first
            createdKeys = pair.second
        } else {
            // Unparseable JSON is reported as corruption.
            repo = runCatching {
                JsonParser.parseString(String(raw, Charsets.UTF_8)).asJsonObject
            }.getOrNull() ?: throw RepoCorruptException("repo.json is not JSON")
            if (repo.str("format") != FORMAT_REPO) {
                throw RepoCorruptException("repo.json is not a Strata backup repository")
            }
            // Only a repository newer than this app is refused.
            if (repo.has("version") && repo["version"].asInt > 1) {
                throw RepoCorruptException(
                    "repository version ${repo["version"]} is newer than this app"
                )
            }
            createdKeys = null
        }
        val enc = repo.get("encryption")?.takeIf(JsonElement::isJsonObject)?.asJsonObject
        if (enc != null) {
            if (enc.str("kdf") != "pbkdf2-hmac-sha256" || enc.str("cipher") != "aes-256-gcm") {
                // Unknown kdf/cipher: loud, never silent garbage.
                throw RepoCorruptException("unsupported repository encryption")
            }
            val needCheck = RepoCrypto.unb64(
                enc.str("key_check") ?: throw RepoCorruptException("repo.json has no key_check")
            )
            // Cached keys are used only if they pass the key check.
            keys = cachedKeys?.takeIf {
                // Cached keys that fail the check are dropped silently and the passphrase path
                // runs instead.
                runCatching { RepoCrypto.verifyKeyCheck(it, needCheck) }.isSuccess
            }
            if (keys == null) {
                // A freshly created repo already has passphrase-derived keys.
                if (createdKeys == null) {
                    val p = passphrase ?: throw PassphraseRequiredException()
                    keys = RepoCrypto.deriveKeys(
                        p,
                        RepoCrypto.unb64(enc.str("salt") ?: throw RepoCorruptException("repo.json has no salt")),
                        enc["iterations"]?.asInt ?: 600000
                    )
                    // A wrong passphrase throws here, before config and keys are assigned, so a
                    // failed open leaves the previous state unchanged.
                    RepoCrypto.verifyKeyCheck(keys, needCheck)
                } else {
                    keys = createdKeys
                }
            }
        }
        config = repo
        this.keys = keys
        return keys
    }

    /** Writes a fresh `repo.json`; keys are derived when a passphrase was given. */
    private fun createRepo(options: RepoCreateOptions): Pair<JsonObject, RepoKeys?> {
        val created = JsonObject().apply {
            addProperty("format", FORMAT_REPO)
            addProperty("version", 1)
            addProperty("created_at", SnapshotIds.iso(clock()))
            addProperty("chunker", "scdc-1")
        }
        val pass = options.passphrase
        var keys: RepoKeys? = null
        // A null or empty passphrase creates a plaintext repository; the JSON null makes
        // isEncrypted false.
        if (pass.isNullOrEmpty()) {
            created.add("encryption", JsonNull.INSTANCE)
        } else {
            val salt = RepoCrypto.randomBytes(16)
            keys = RepoCrypto.deriveKeys(pass, salt, options.iterations)
            created.add(
                "encryption",
                JsonObject().apply {
                    addProperty("kdf", "pbkdf2-hmac-sha256")
                    addProperty("iterations", options.iterations)
                    addProperty("salt", RepoCrypto.b64(salt))
                    addProperty("cipher", "aes-256-gcm")
                    addProperty("key_check", RepoCrypto.b64(RepoCrypto.keyCheck(keys)))
                }
            )
        }
        // repo.json is written before open assigns config, so a repository created here already
        // exists on storage even if open throws afterwards.
        storage.writeAtomic(
            REPO_JSON,
            created.toString().toByteArray(Charsets.UTF_8)
        )
        return created to keys
    }

    /** The encryption salt (base64), or null for a plaintext repository. */
    fun keyFingerprint(): String? =
        (config?.get("encryption")?.takeIf(JsonElement::isJsonObject)?.asJsonObject)?.str("salt")

    // ---- blocks ----

    /** Maps a plaintext SHA-256 to the block id used on storage. */
    fun blockId(sha256: String): String = RepoCrypto.blockId(sha256, keys)

    // Ids must be at least two characters; "ab12…" is stored at "blocks/ab/ab12…".
    private fun blockPath(id: String) = "blocks/${id.substring(0, 2)}/$id"
    // Listed once per prefix and then kept in step by putBlock and collectGarbage, so later
    // lookups in that prefix cost no storage call. Names containing ".tmp-" are left out, so
    // leftover temp files never count as blocks.
    private fun prefixListing(prefix: String): MutableSet<String> =
        prefixListings.getOrPut(prefix) {
            ConcurrentHashMap.newKeySet<String>().also { set ->
                storage.list("blocks/$prefix")
                    .forEach { if (!it.isDir && ".tmp-" !in it.name) set.add(it.name) }
            }
        }

    /** Checks the known set first, then the listing of the block's prefix. */
    fun hasBlock(sha256: String): Boolean {
        val id = blockId(sha256)
        // The trailing also-clause always yields true; it only records a block found in the
        // listing in the known set.
        return id in known || (id in prefixListing(id.substring(0, 2))
            && id.also { known.add(it) } != null)
    }

    /** false = was a dedup hit (not put) */
    fun putBlock(sha256: String, data: ByteArray, nameHint: String?): Boolean {
        if (hasBlock(sha256)) return false
        val id = blockId(sha256)
        // The id is written before it is recorded as known, so a failed write leaves it unrecorded
        // and a retry writes it again.
        storage.writeAtomic(blockPath(id), RepoCrypto.encodeBlock(data, id, keys, RepoCrypto.mayCompress(nameHint)))
        known.add(id)
        // Only updates a listing that was already fetched; an untouched prefix is listed fresh on
        // first use.
        prefixListings[id.substring(0, 2)]?.add(id)
        return true
    }

    /** Reads and decodes a block; a missing block is corruption. */
    fun getBlock(sha256: String): ByteArray {
        val id = blockId(sha256)
        val stored = storage.read(blockPath(id))
            ?: throw RepoCorruptException("block $id is missing")
        return RepoCrypto.decodeBlock(stored, sha256, id, keys)
    }

    // ---- documents ----

    private val documentSuffix get() = if (keys != null) ".json.enc" else ".json"

    private fun encodeDoc(json: JsonObject, aad: String): ByteArray =
        RepoCrypto.encodeDocument(json.toString(), keys, aad)

    /** Typed failure, never garbage — except an I/O failure, which
     *  propagates as the IOException it is. */
    private fun decodeDoc(bytes: ByteArray, aad: String): JsonObject {
        try {
            val text = RepoCrypto.decodeDocument(bytes, keys, aad)
            return JsonParser.parseString(text).asJsonObject
        } catch (e: IOException) {
            // I/O failures are never rewrapped as "corrupt".
            throw e
        } catch (t: Throwable) {
            // Also catches a failed asJsonObject on valid JSON that is not an object.
            throw RepoCorruptException("document does not parse")
        }
    }

    // ---- devices ----

    fun writeDevice(device: DeviceInfo) {
        val json = device.toDocumentJson().apply {
            add("features", device.features)
            addProperty("updated_at", SnapshotIds.iso(clock()))
        }
        storage.writeAtomic(
            "devices/${device.deviceId}$documentSuffix",
            encodeDoc(json, RepoCrypto.aadDevice(device.deviceId))
        )
    }

    /** `abc.json.enc` / `abc.json` -> `abc` (orphan temps rejected). */
    private fun idFromName(name: String): String? = when {
        ".tmp-" in name -> null
        // On an encrypted repository only ".json.enc" names count, so "abc.json" is ignored there
        // and "abc.json.enc" yields "abc".
        keys != null -> name.removeSuffix(".json.enc")
            .takeIf { name.endsWith(".json.enc") }
        else -> name.removeSuffix(".json").takeIf { name.endsWith(".json") }
    }

    fun listDevices(): List<DeviceRecord> {
        // The sorted set dedups ids found under both devices/ and snapshots/ and keeps the list
        // ordered by id.
        val ids = storage.list("devices")
            .filterNot { it.isDir }.mapNotNull { idFromName(it.name) }.toSortedSet()
        // Devices that only have a snapshot folder are listed too.
        storage.list("snapshots").filter { it.isDir }.forEach { ids.add(it.name) }
        return ids.map { id ->
            val doc = storage.read("devices/$id$documentSuffix")
                ?.let { runCatching { decodeDoc(it, RepoCrypto.aadDevice(id)) }.getOrNull() }
            val info = doc?.let(DeviceInfo::fromJson)
            val snaps = listSnapshots(id)
            // A device without a name is labeled by its id.
            DeviceRecord(
                deviceId = id,
                name = info?.name?.takeIf { it.isNotBlank() } ?: id,
                platform = info?.platform ?: "",
                kind = info?.kind ?: "",
                model = info?.model ?: "",
                lastSnapshot = snaps.firstOrNull(),
                snapshotCount = snaps.size
            )
        }
    }

    // ---- snapshots ----

    private fun snapshotIds(deviceId: String): List<String> = // newest first
        storage.list("snapshots/$deviceId")
            .filterNot { it.isDir }.mapNotNull { idFromName(it.name) }.sortedDescending()

    /** Newest first; incomplete snapshots stay visible, unreadable ones
     *  are skipped. */
    fun listSnapshots(deviceId: String): List<SnapshotSummary> =
        snapshotIds(deviceId).mapNotNull { snapshotId ->
            runCatching { cached(deviceId, snapshotId).summary }.getOrNull()
        }

    fun readSnapshot(deviceId: String, snapshotId: String): JsonObject {
        val raw = storage.read("snapshots/$deviceId/$snapshotId$documentSuffix")
            ?: throw RepoCorruptException("snapshot $snapshotId is missing")
        return decodeDoc(raw, RepoCrypto.aadSnapshot(snapshotId)).also {
            // The format is checked before remember, so a wrong-format document is never cached.
            if (it.str("format") != FORMAT_SNAPSHOT) {
                throw RepoCorruptException("snapshot $snapshotId has the wrong format")
            }
            remember(deviceId, snapshotId, it)
        }
    }

    fun readEntries(deviceId: String, snapshotId: String, set: String?): List<BackupEntry> =
        readSnapshot(deviceId, snapshotId).getAsJsonArray("entries").orEmptyArray()
            .map { BackupEntry.fromJson(it.asJsonObject) }
            .filter { set == null || it.set == set }

    fun writeSnapshot(deviceId: String, doc: JsonObject) {
        val snapshotId = doc.str("snapshot_id")
            ?: throw IllegalArgumentException("snapshot_id is required")
        storage.writeAtomic(
            "snapshots/$deviceId/$snapshotId$documentSuffix",
            encodeDoc(doc, RepoCrypto.aadSnapshot(snapshotId))
        )
        remember(deviceId, snapshotId, doc)
    }

    // ---- snapshot cache: summary + a block-id index ----

    private class CachedSnapshot(
        val deviceId: String,
        val summary: SnapshotSummary,
        val blockIds: Set<String>
    )

    private fun summaryOf(deviceId: String, doc: JsonObject): SnapshotSummary {
        val stats = doc.get("stats")?.takeIf(JsonElement::isJsonObject)?.asJsonObject
        val entries = doc.getAsJsonArray("entries").orEmptyArray()
        return SnapshotSummary(
            snapshotId = doc.str("snapshot_id").orEmpty(),
            deviceId = deviceId,
            status = doc.str("status") ?: "failed",
            trigger = doc.str("trigger") ?: "manual",
            startedAt = doc.str("started_at").orEmpty(),
            finishedAt = doc.str("finished_at"),
            files = stats?.get("files")?.asLong ?: entries.size().toLong(),
            bytes = stats?.get("bytes")?.asLong
                ?: entries.sumOf { it.asJsonObject["size"]?.asLong ?: 0L },
            sets = doc.getAsJsonArray("sets").orEmptyArray().map { SetSummary.fromJson(it.asJsonObject) }
        )
    }

    /** Caches a snapshot's summary and block ids in memory and, when a
     *  [cacheDir] is set, on disk. */
    private fun remember(deviceId: String, snapshotId: String, doc: JsonObject) {
        val blockIds = HashSet<String>()
        doc.getAsJsonArray("entries").orEmptyArray().forEach { entry ->
            entry.asJsonObject.getAsJsonArray("blocks").orEmptyArray().forEach { ref ->
                blockIds.add(blockId(ref.asJsonArray[0].asString))
            }
        }
        val summary = summaryOf(deviceId, doc)
        // Keyed by snapshot id alone, not by device.
        memoryCache[snapshotId] = CachedSnapshot(deviceId, summary, blockIds)
        val dir = cacheDir ?: return
        // Disk copy: device id, nested summary and block ids.
        val cached = JsonObject().apply {
            addProperty("device_id", deviceId)
            add("summary", summary.toJson())
            add("blocks", JsonArray().apply { blockIds.forEach { add(it) } })
        }
        // A failed disk write is ignored; the memory copy is enough for this process.
        runCatching {
            AtomicFiles.write(
                File(dir, "$snapshotId.json"),
                cached.toString().toByteArray(Charsets.UTF_8)
            )
        }
    }

    private fun cached(deviceId: String, snapshotId: String): CachedSnapshot {
        // Lookup order: memory, then the disk copy, then the repository. A disk copy that fails to
        // parse falls through to the repository.
        memoryCache[snapshotId]?.let { return it }
        cacheDir?.let { dir ->
            val file = File(dir, "$snapshotId.json")
            if (file.isFile) {
                runCatching {
                    val json = JsonParser.parseString(file.readText(Charsets.UTF_8)).asJsonObject
                    CachedSnapshot(
                        deviceId = json.str("device_id") ?: deviceId,
                        summary = SnapshotSummary.fromJson(json.getAsJsonObject("summary")),
                        blockIds = HashSet<String>().apply {
                            json.getAsJsonArray("blocks").orEmptyArray().forEach { add(it.asString) }
                        }
                    )
                }.getOrNull()?.let {
                    memoryCache[snapshotId] = it
                    return it
                }
            }
        }
        // readSnapshot fills memoryCache through remember, so the lookup after it finds the entry.
        return readSnapshot(deviceId, snapshotId) // remembers both layers
            .let { memoryCache[snapshotId] ?: throw RepoCorruptException("snapshot $snapshotId could not be read") }
    }

    /**
     * Seeds the known-block set from every readable snapshot of every
     * device; unreadable snapshots are skipped. Returns the set's size.
     */
    fun loadKnownBlocks(): Int {
        storage.list("snapshots").filter { it.isDir }.forEach { deviceDir ->
            snapshotIds(deviceDir.name).forEach { snapshotId ->
                runCatching { cached(deviceDir.name, snapshotId) }
                    .onSuccess { safe -> known.addAll(safe.blockIds) }
            }
        }
        // Counts every known id, including ones recorded before this call.
        return known.size
    }

    // ---- lock ----

    private fun lockPath(deviceId: String) = "locks/$deviceId.lock"

    /** Per-device lock: different devices never block each other. Throws
     *  when a fresh lock of this host and pid is already present. */
    fun acquireLock(deviceId: String) {
        val raw = storage.read(lockPath(deviceId))
        val previous = raw?.let {
            // A lock that does not parse is treated as absent and overwritten.
            runCatching { JsonParser.parseString(String(it)).asJsonObject }.getOrNull()
        }
        // A stale lock, or one from another host or pid, is overwritten rather than refused.
        if (previous != null && !isStale(previous) &&
            previous.str("host") == host &&
            previous["pid"]?.asLong == pid
        ) {
            throw RepoLockedException("A backup of this device is already running")
        }
        storage.writeAtomic(
            lockPath(deviceId),
            JsonObject().apply {
                addProperty("device_id", deviceId)
                addProperty("host", host)
                addProperty("pid", pid)
                addProperty("started_at", SnapshotIds.iso(clock()))
            }.toString().toByteArray(Charsets.UTF_8)
        )
    }

    fun releaseLock(deviceId: String) {
        // A lock that cannot be deleted is left to go stale.
        runCatching { storage.delete(lockPath(deviceId)) }
    }

    private fun isStale(lock: JsonObject): Boolean {
        return (SnapshotIds.parseIso(lock.str("started_at")) ?: return true) <
            clock() - LOCK_STALE_MS
    }

    /** Device ids of OTHER devices with an active (non-stale) lock. */
    fun otherActiveLocks(deviceId: String): List<String> =
        storage.list("locks")
            .filterNot { it.isDir || !it.name.endsWith(".lock") }
            .map { it.name.removeSuffix(".lock") }
            .filter { it != deviceId }
            .filter { other ->
                val lock = storage.read(lockPath(other))
                    ?.let { runCatching { JsonParser.parseString(String(it)).asJsonObject }.getOrNull() }
                lock != null && !isStale(lock)
            }

    // ---- rotation & maintenance ----

    /**
     * Deletes a device's snapshot documents beyond the newest [keep]. The
     * newest complete snapshot is always spared. Returns the deleted ids.
     */
    fun applyRetention(deviceId: String, keep: Int): List<String> {
        val all = snapshotIds(deviceId) // newest first
        // With no more snapshots than keep, nothing is deleted and no summary is read.
        if (all.size <= keep) return emptyList()
        // Snapshots whose summary cannot be read count as incomplete. The spared snapshot may lie
        // beyond keep: with keep 2, ids [e, d, c, b, a] and only b complete, c and a are deleted
        // and three remain.
        val seed = all.firstOrNull {
            runCatching { cached(deviceId, it).summary.isComplete }.getOrDefault(false)
        }
        val doomed = all.drop(keep).filter { it != seed }
        // Only snapshot documents are deleted; their blocks stay until collectGarbage runs.
        doomed.forEach { id ->
            storage.delete("snapshots/$deviceId/$id$documentSuffix")
            memoryCache.remove(id)
            cacheDir?.let { File(it, "$id.json").delete() }
        }
        return doomed
    }

    /**
     * Deletes blocks that no snapshot references and that are older than
     * [GC_GRACE_MS]. Skipped entirely while **another** device holds an
     * active lock. Returns the number of deleted blocks, or -1 when skipped.
     */
    fun collectGarbage(deviceId: String): Int {
        // The result is -1 here, with nothing listed or deleted.
        if (otherActiveLocks(deviceId).isNotEmpty()) return -1
        val referenced = HashSet<String>()
        // The referenced set is built completely before any deletion. Unlike loadKnownBlocks, an
        // unreadable snapshot throws here, so GC stops rather than deleting blocks that snapshot
        // might reference.
        storage.list("snapshots").filter { it.isDir }.forEach { deviceDir ->
            snapshotIds(deviceDir.name).forEach { snapshotId ->
                referenced.addAll(cached(deviceDir.name, snapshotId).blockIds)
            }
        }
        // Blocks written within the last hour survive even when no snapshot document references
        // them yet.
        val cutoff = clock() - GC_GRACE_MS
        var collected = 0
        storage.list("blocks").filter { it.isDir }.forEach { prefixDir ->
            storage.list("blocks/${prefixDir.name}")
                .filterNot { it.isDir }
                .forEach { block ->
                    if (block.name !in referenced &&
                        block.modifiedMs < cutoff &&
                        storage.delete("blocks/${prefixDir.name}/${block.name}")
                    ) {
                        collected++
                        known.remove(block.name)
                        prefixListings[prefixDir.name]?.remove(block.name)
                    }
                }
        }
        return collected
    }

    /** Reads and decodes every block a snapshot references: absent blocks
     *  are reported as missing, undecodable ones as mismatched. */
    fun verify(deviceId: String, snapshotId: String): RepoVerifyResult {
        // A block shared by several entries is checked once, and the total counts distinct hashes.
        val distinct = readEntries(deviceId, snapshotId, set = null)
            .flatMap { it.blocks }.map { it.sha256 }.toSet()
        val missing = Collections.synchronizedList(ArrayList<String>())
        val mismatched = Collections.synchronizedList(ArrayList<String>())
        distinct.forEach { hash ->
            val stored = storage.read(blockPath(blockId(hash)))
            if (stored == null) {
                missing.add(hash)
            } else {
                // A decode failure is a damaged block, not success.
                runCatching { RepoCrypto.decodeBlock(stored, hash, blockId(hash), keys) }
                    .onFailure { mismatched.add(hash) }
            }
        }
        return RepoVerifyResult(distinct.size, missing.toList(), mismatched.toList())
    }

    companion object {
        const val REPO_JSON = "repo.json"
        const val FORMAT_REPO = "strata-backup-repo"
        const val FORMAT_SNAPSHOT = "strata-backup-snapshot"
        const val DEFAULT_RETENTION = 30
        /**
         * 6 hours, 21,600,000 ms.
         */
        const val LOCK_STALE_MS = 6L * 60 * 60 * 1000
        /**
         * 1 hour, 3,600,000 ms.
         */
        const val GC_GRACE_MS = 60L * 60 * 1000

        // Random fallback pid, offset to 100000 and above.
        private val FALLBACK_PID = 100_000L +
            RepoCrypto.randomBytes(2).fold(0L) { acc, b -> (acc shl 8) or (b.toLong() and 0xFF) }

        /** The process id, or [FALLBACK_PID] when it is unavailable. */
        fun currentPid(): Long =
            runCatching { android.os.Process.myPid().toLong() }.getOrNull()
                ?.takeIf { it != 0L } ?: FALLBACK_PID
    }
}
