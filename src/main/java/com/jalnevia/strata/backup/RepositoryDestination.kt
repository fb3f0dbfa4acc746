/*
 * Adapts a PortableRepository to the BackupDestination contract. A backup run calls open, which
 * opens the repository once, takes the per-device lock, writes the device record and loads the
 * known block set. Blocks are then stored with putBlock, a snapshot is started with begin, entries
 * accumulate through addEntries, and finish writes the snapshot document before pruning; close
 * releases the lock. The restore methods only open the repository, without locking, so they work
 * without open having been called.
 */
package com.jalnevia.strata.backup

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.jalnevia.strata.data.BlockRef
import java.io.File

/**
 * A [BackupDestination] backed by the portable repository.
 *
 *  - Entries announced for a snapshot are kept until [finish], which writes the
 *    snapshot document; reported totals are computed from the accepted entries.
 *  - When opening produces new keys, they are handed to [RepoAccess.onKeys]
 *    together with the key fingerprint.
 */
open class RepositoryDestination(
    override val kind: String,
    storage: RepoStorage,
    cacheDir: File?,
    private val access: RepoAccess,
    /** Per-device snapshot retention. */
    private val retention: Int = 30,
    private val clock: () -> Long = { System.currentTimeMillis() },
) : BackupDestination {

    override val supportsBatch: Boolean = false

    val repository = PortableRepository(
        storage = storage,
        cacheDir = cacheDir,
        clock = clock,
    )

    // opened makes repository opening happen at most once per instance; locked records whether
    // close must release the lock; device is set only by open and is required by begin and finish.
    private var opened = false
    private var locked = false
    private var device: DeviceInfo? = null

    /** snapshot_id → snapshot in progress. */
    private val pending = HashMap<String, Pending>()

    // Entries are keyed by set and path joined with a NUL character, so a repeated set/path
    // replaces the earlier entry but keeps its original position in the LinkedHashMap.
    private class Pending(val start: Long, val trigger: String, val sets: List<String>) {
        val entries = LinkedHashMap<String, BackupEntry>() // set\u0000path → entry (upsert)
    }

    override val description: String get() = repository.description

    fun openRepository() {
        if (opened) return
        // open hands back keys; the callback runs only when they are non-null and not the same
        // instance as the cached keys, and is skipped when no fingerprint is available.
        val createdKeys = repository.open(access.passphrase, access.cachedKeys, access.create)
        if (createdKeys != null && createdKeys !== access.cachedKeys) {
            repository.keyFingerprint()?.let { fp -> access.onKeys?.invoke(createdKeys, fp) }
        }
        opened = true
    }

    override suspend fun open(device: DeviceInfo) {
        openRepository()
        // If acquireLock throws, locked stays false and device stays null, so a later close does
        // nothing.
        repository.acquireLock(device.deviceId)
        locked = true
        this.device = device
        repository.writeDevice(device)
        repository.loadKnownBlocks()
    }

    // distinct checks each hash once and keeps duplicates out of the result.
    override suspend fun missing(hashes: List<String>): List<String> =
        hashes.distinct().filterNot { repository.hasBlock(it) }

    override suspend fun putBlock(block: PendingBlock) {
        repository.putBlock(block.sha256, block.data, block.nameHint)
    }

    override suspend fun putBatch(blocks: List<PendingBlock>) {
        for (b in blocks) putBlock(b)
    }

    override suspend fun begin(sets: List<String>, trigger: String): SnapshotStart {
        val dev = device ?: error("open() first")
        val id = SnapshotIds.create(clock())
        pending[id] = Pending(clock(), trigger, sets)
        // The previous snapshot is the first complete one in the order listSnapshots returns, or
        // null when none is complete.
        return SnapshotStart(id, repository.listSnapshots(dev.deviceId).firstOrNull { it.isComplete })
    }

    override suspend fun addEntries(snapshotId: String, entries: List<BackupEntry>): List<RejectedEntry> {
        val p = pending[snapshotId] ?: error("unknown snapshot $snapshotId")
        val rejected = ArrayList<RejectedEntry>()
        for (e in entries) {
            // An entry is rejected as a whole when any referenced block is absent; a rejection
            // leaves any previously accepted entry with the same key untouched.
            val missing = e.blocks.map { it.sha256 }.distinct().filterNot { repository.hasBlock(it) }
            if (missing.isNotEmpty()) {
                // Entry not committed while any of its blocks is absent.
                rejected.add(RejectedEntry(e.path, e.set, "missing_blocks", missing))
                continue
            }
            p.entries["${e.set}\u0000${e.path}"] = e
        }
        return rejected
    }

    override suspend fun finish(
        snapshotId: String,
        status: String,
        errors: List<EntryError>,
        stats: SnapshotStats,
    ): SnapshotSummary {
        val dev = device ?: error("open() first")
        val p = pending.remove(snapshotId) ?: error("unknown snapshot $snapshotId")
        val accepted = p.entries.values.toList()

        // Requested sets are seeded with zero counts so they appear even when empty; entries from
        // other sets are appended. For sets [a, b] and entries a(10), a(5), the totals are a=[2,
        // 15] and b=[0, 0].
        val sets = LinkedHashMap<String, LongArray>()
        for (s in p.sets) sets[s] = longArrayOf(0, 0)
        for (e in accepted) {
            val rec = sets.getOrPut(e.set) { longArrayOf(0, 0) }
            rec[0]++; rec[1] += e.size
        }
        val finishedAt = SnapshotIds.iso(clock())

        val doc = JsonObject().apply {
            addProperty("format", "strata-backup-snapshot")
            addProperty("version", 1)
            addProperty("snapshot_id", snapshotId)
            add("device", dev.toDocumentJson())
            addProperty("started_at", SnapshotIds.iso(p.start))
            addProperty("finished_at", finishedAt)
            addProperty("status", status)
            addProperty("trigger", p.trigger)
            addProperty("chunker", "scdc-1")
            add("sets", JsonArray().apply {
                for ((name, agg) in sets) add(SetSummary(name, agg[0], agg[1]).toJson())
            })
            add("entries", JsonArray().apply { for (e in accepted) add(e.toJson()) })
            add("errors", JsonArray().apply { for (er in errors) add(er.toJson()) })
            add("stats", stats.toJson())
        }
        // The snapshot is written before retention and collection, so a failure in those steps
        // cannot lose it.
        repository.writeSnapshot(dev.deviceId, doc)

        // Retention and garbage collection are best-effort; failures are ignored.
        runCatching {
            repository.applyRetention(dev.deviceId, retention)
            repository.collectGarbage(dev.deviceId)
        }

        // Files and bytes come from the accepted entries, not from the caller's stats.
        return SnapshotSummary(
            snapshotId = snapshotId,
            deviceId = dev.deviceId,
            status = status,
            trigger = p.trigger,
            startedAt = SnapshotIds.iso(p.start),
            finishedAt = finishedAt,
            files = accepted.size.toLong(),
            bytes = accepted.sumOf { it.size },
            sets = sets.map { (n, agg) -> SetSummary(n, agg[0], agg[1]) },
        )
    }

    // Calling close without a successful open returns at once; the lock is released only once.
    override suspend fun close() {
        val dev = device ?: return
        if (locked) {
            repository.releaseLock(dev.deviceId)
            locked = false
        }
    }

    // ---- restore ----------------------------------------------------------

    override suspend fun listDevices(): List<DeviceRecord> { openRepository(); return repository.listDevices() }

    override suspend fun listSnapshots(deviceId: String): List<SnapshotSummary> {
        openRepository(); return repository.listSnapshots(deviceId)
    }

    override suspend fun readEntries(deviceId: String, snapshotId: String, set: String?): List<BackupEntry> {
        openRepository(); return repository.readEntries(deviceId, snapshotId, set)
    }

    override suspend fun getBlock(ref: BlockRef): ByteArray {
        openRepository()
        val data = repository.getBlock(ref.sha256)
        // A length differing from the reference's recorded size raises RepoCorruptException
        // instead of returning the data.
        if (data.size.toLong() != ref.size)
            throw RepoCorruptException("block ${ref.sha256} has ${data.size} bytes, expected ${ref.size}")
        return data
    }

    /** Repository self-test for this device's newest snapshot, if any. */
    suspend fun verifyLatest(deviceId: String): RepoVerifyResult? {
        openRepository()
        // Unlike begin, this takes the first listed snapshot whether or not it is complete, and
        // returns null when the device has none.
        val id = repository.listSnapshots(deviceId).firstOrNull()?.snapshotId ?: return null
        return repository.verify(deviceId, id)
    }
}
