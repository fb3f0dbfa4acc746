/*
 * Adapts BlocksApi to the backup destination contract: device registration, block existence
 * queries and uploads, the begin, entries and finish steps of a snapshot, and the listing and
 * restore reads. Most write and query calls go through repeatable, which hands them to
 * Interruptions.retrying with the injected backoff list and sleep function, while the listing,
 * entry-page, block and durability reads go out once. Call open before begin or beginRun, because
 * open stores the device id that beginRun requires and that finish's snapshot_closed recovery
 * uses. The capability set is fetched lazily and kept for the life of the instance.
 */
package com.jalnevia.strata.backup

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.jalnevia.strata.data.BlockFrames
import com.jalnevia.strata.data.BlockQueryRequest
import com.jalnevia.strata.data.BlockRef
import com.jalnevia.strata.data.BlocksApi
import com.jalnevia.strata.data.StrataApiException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The Strata server as a [BackupDestination]. It binds the backup pieces
 * ([DeviceInfo], [PendingBlock], [BackupEntry], [SnapshotStats]) to
 * [BlocksApi]'s raw calls and wraps the repeatable calls in the
 * interruption policy.
 *
 * [durability] and [unsafe] are not on the interface.
 */
class StrataDestination(
    val api: BlocksApi,
    override val description: String = "Strata",
    private val backoffMs: List<Long> = Interruptions.BACKOFF_MS,
    private val sleep: suspend (Long) -> Unit = { delay(it) },
) : BackupDestination {

    override val kind: String = KIND

    companion object {
        const val KIND: String = "strata"
        const val CODE_BATCH_GAP: String = "batch_gap"
        const val CODE_SNAPSHOT_CLOSED: String = "snapshot_closed"
    }

    /** Set by [open]; beginRun and finish's 409 recovery need it. */
    private var deviceId: String? = null

    // Null until capabilities() first completes without an interruption; after that it holds the
    // parsed set, or the empty set if the read failed.
    private var capabilityCache: Set<String>? = null

    private val octetStream: MediaType = "application/octet-stream".toMediaType()

    private val framesType: MediaType = "application/x-strata-blocks".toMediaType()

    override suspend fun capabilities(): Set<String> {
        capabilityCache?.let { return it }
        val capabilities = try {
            val policy = repeatable { api.backupPolicy() }
            ServerCapabilities.parse(policy)
        } catch (e: CancellationException) {
            // This catch comes first because the general Exception branch would otherwise swallow
            // coroutine cancellation and cache an empty set.
            throw e
        } catch (e: BackupInterruptedException) {
            // An interrupted read answers with no capabilities and is not cached.
            return emptySet()
        } catch (e: Exception) {
            // Any other failure is cached as empty, so this instance never asks the server again
            // and treats every capability as absent.
            emptySet()
        }
        capabilityCache = capabilities
        return capabilities
    }

    override suspend fun open(device: DeviceInfo) {
        repeatable { api.registerDevice(device.toRegisterJson()) }
        // Set only after registration succeeds, so a failed open leaves beginRun failing its
        // open() check.
        deviceId = device.deviceId
    }

    override val supportsBatch: Boolean = true

    override suspend fun missing(hashes: List<String>): List<String> {
        val missing = mutableListOf<String>()
        // Duplicates are dropped before chunking, and each query carries at most 4096 hashes:
        // 10000 distinct hashes make three calls of 4096, 4096 and 1808. A response with no
        // missing list adds nothing.
        for (batch in hashes.distinct().chunked(4096)) {
            val response = repeatable { api.query(BlockQueryRequest(batch)) }
            missing += response.missing.orEmpty()
        }
        return missing
    }

    suspend fun unsafe(hashes: List<String>): Set<String> {
        // The copies flag is sent as true only when the server advertises "copies", and as null
        // otherwise.
        val withCopies = "copies" in capabilities()
        val unsafe = hashSetOf<String>()
        for (batch in hashes.distinct().chunked(4096)) {
            val response = repeatable {
                api.query(BlockQueryRequest(batch, if (withCopies) true else null))
            }
            // The result is the union of missing and fragile hashes, and a hash in both lists
            // appears once because the result is a set.
            unsafe += response.missing.orEmpty()
            unsafe += response.fragile.orEmpty()
        }
        return unsafe
    }

    override suspend fun putBlock(block: PendingBlock) {
        val response = repeatable { api.put(block.sha256, block.data.toRequestBody(octetStream)) }
        // A response with no status counts as accepted; only an explicit status other than
        // "success" is refused.
        if (response.status != null && response.status != "success") {
            throw StrataProtocolException("Block upload refused (${response.status})")
        }
    }

    override suspend fun putBatch(blocks: List<PendingBlock>) {
        // An empty list makes no request at all.
        if (blocks.isEmpty()) return
        val body = BlockFrames.encode(blocks.map { it.sha256 to it.data })
        // The limit applies to the encoded frame body, framing included, and a body over 8388608
        // bytes (8 MiB) fails with IllegalArgumentException before any request is made.
        require(body.size <= 8388608) {
            "batch body over 8388608 bytes"
        }
        repeatable { api.batch(body.toRequestBody(framesType)) }
    }

    override suspend fun begin(sets: List<String>, trigger: String): SnapshotStart =
        beginRun(BeginRequest(sets = sets, trigger = trigger)).start

    override suspend fun beginRun(request: BeginRequest): BeginResult {
        val body = JsonObject().apply {
            // Throws IllegalStateException when open has not completed on this instance.
            addProperty("device_id", checkNotNull(deviceId) { "open() first" })
            add("sets", JsonArray().apply { request.sets.forEach { add(it) } })
            addProperty("trigger", request.trigger)
        }
        // The request writes its remaining fields into the same body after device_id, sets and
        // trigger.
        request.addTo(body)
        val response = repeatable { api.beginSnapshot(body) }
        val snapshotId = response.str("snapshot_id")
            ?: throw StrataProtocolException("The server sent no snapshot id")
        // base is read only when the server sends a JSON object; null or any other type gives no
        // base.
        val base = response.get("base")?.takeIf { it.isJsonObject }?.asJsonObject
            ?.let(SnapshotSummary::fromJson)
        return BeginResult.fromJson(
            response,
            SnapshotStart(snapshotId = snapshotId, base = base),
        )
    }

    override suspend fun addEntries(
        snapshotId: String,
        entries: List<BackupEntry>,
    ): List<RejectedEntry> {
        val rejected = mutableListOf<RejectedEntry>()
        // Chunks match addEntriesRun's 1000-entry limit, so 2500 entries make three calls. No
        // batch_seq is sent, so none of these calls is retried, and the rejections of all chunks
        // are joined in order.
        for (batch in entries.chunked(1000)) {
            rejected += addEntriesRun(snapshotId, batch, batchSeq = null).rejected
        }
        return rejected
    }

    override suspend fun addEntriesRun(
        snapshotId: String,
        entries: List<BackupEntry>,
        batchSeq: Int?,
    ): EntriesResult {
        require(entries.size <= 1000) {
            "at most 1000 entries per call"
        }
        val body = JsonObject().apply {
            addProperty("snapshot_id", snapshotId)
            add("entries", JsonArray().apply { entries.forEach { add(it.toJson()) } })
            if (batchSeq != null) addProperty("batch_seq", batchSeq)
        }
        // Only a batch_seq run is retry-wrapped; a plain call goes out once.
        val response = try {
            if (batchSeq != null) repeatable { api.addEntries(body) } else api.addEntries(body)
        } catch (error: StrataApiException) {
            // Re-form the 409 batch_gap body into the typed gap.
            if (error.httpStatus == 409 && error.code == CODE_BATCH_GAP) {
                // nextSeq is taken from the error text when it can be parsed, for example 7 from a
                // message containing "next_seq":7. Otherwise it falls back to the batchSeq that
                // was sent, then to 0.
                throw BatchGapException(nextSeq = batchGapNext(error) ?: batchSeq ?: 0)
            }
            throw error
        }
        // A missing rejected array means no rejections. Per item, an absent path or set becomes
        // "", an absent code becomes "rejected", and an absent missing list becomes empty.
        val rejected = response.getAsJsonArray("rejected")?.map { item ->
            val o = item.asJsonObject
            RejectedEntry(
                path = o.str("path").orEmpty(),
                set = o.str("set").orEmpty(),
                code = o.str("code") ?: "rejected",
                missing = o.getAsJsonArray("missing")?.map { it.asString } ?: emptyList(),
            )
        }.orEmpty()
        // Only a primitive replayed value is read; an absent or non-primitive value counts as not
        // replayed.
        val replayed = response.get("replayed")?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false
        return EntriesResult(rejected = rejected, replayed = replayed)
    }

    /** Pull the run-level next_seq out of a 409 batch_gap body (best effort). */
    private fun batchGapNext(error: StrataApiException): Int? =
        Regex("""next_seq\D*(\d+)""").find(error.message.orEmpty())?.groupValues?.get(1)?.toIntOrNull()

    override suspend fun finish(
        snapshotId: String,
        status: String,
        errors: List<EntryError>,
        stats: SnapshotStats,
    ): SnapshotSummary {
        val body = JsonObject().apply {
            addProperty("snapshot_id", snapshotId)
            addProperty("status", status)
            add("errors", JsonArray().apply { errors.forEach { add(it.toJson()) } })
            add("stats", stats.toJson())
        }
        // Flipped by onRetry, so the recovery below runs only when an earlier attempt of this
        // finish may already have reached the server.
        var retried = false
        val response = try {
            repeatable(onRetry = { retried = true }) { api.finishSnapshot(body) }
        } catch (e: StrataApiException) {
            // A retried finish that meets snapshot_closed may have committed on
            // an earlier attempt: look for our snapshot in the device's list.
            val deviceId = deviceId
            if (retried && e.httpStatus == 409 && e.code == CODE_SNAPSHOT_CLOSED && deviceId != null) {
                // If the device's list has no snapshot with this id, the original snapshot_closed
                // error is rethrown.
                return repeatable { listSnapshots(deviceId) }
                    .firstOrNull { it.snapshotId == snapshotId }
                    ?: throw e
            }
            throw e
        }
        // A response without a snapshot object is treated as a protocol error rather than a
        // partial summary.
        val summary = response.getAsJsonObject("snapshot")
            ?: throw StrataProtocolException("The server sent no snapshot summary")
        return SnapshotSummary.fromJson(summary)
    }

    /** Runs [call] under the interruption policy, reporting each retry to [onRetry]. */
    private suspend fun <T> repeatable(
        onRetry: (Throwable) -> Unit = {},
        call: suspend () -> T,
    ): T = Interruptions.retrying(backoffMs, sleep, onRetry, call)

    override suspend fun close() {
        // Nothing to release.
    }

    override suspend fun listDevices(): List<DeviceRecord> =
        api.devices().getAsJsonArray("devices").orEmptyArray().map { element ->
            val device = element.asJsonObject
            // name falls back to device_id when absent, and a null or absent snapshot_count
            // becomes 0.
            DeviceRecord(
                deviceId = device.str("device_id").orEmpty(),
                name = device.str("name") ?: device.str("device_id").orEmpty(),
                platform = device.str("platform").orEmpty(),
                kind = device.str("kind").orEmpty(),
                model = device.str("model").orEmpty(),
                lastSnapshot = device.get("last_snapshot")?.takeIf { it.isJsonObject }
                    ?.asJsonObject?.let(SnapshotSummary::fromJson),
                snapshotCount = device.get("snapshot_count")?.takeIf { !it.isJsonNull }
                    ?.asInt ?: 0,
            )
        }

    override suspend fun listSnapshots(deviceId: String): List<SnapshotSummary> =
        api.snapshots(deviceId).getAsJsonArray("snapshots").orEmptyArray()
            .map { SnapshotSummary.fromJson(it.asJsonObject) }

    /**
     * Every page of one snapshot's entries, in record order, until a page
     * comes back empty or the offset reaches that page's `total`.
     */
    override suspend fun readEntries(
        deviceId: String,
        snapshotId: String,
        set: String?,
    ): List<BackupEntry> {
        val entries = mutableListOf<BackupEntry>()
        var offset = 0
        while (true) {
            // Each page asks for up to 1000 rows. The offset advances by the rows actually
            // received, so with total 2300 the offsets are 0, 1000 and 2000, and the loop stops
            // once offset reaches 2300.
            val page = api.snapshotEntries(snapshotId, set, offset, 1000)
            val rows = page.getAsJsonArray("entries").orEmptyArray()
            entries += rows.map { BackupEntry.fromJson(it.asJsonObject) }
            offset += rows.size()
            // When total is absent it equals the current offset, so the loop ends after the first
            // page.
            val total = page.get("total")?.asInt ?: offset
            if (rows.size() == 0 || offset >= total) break
        }
        return entries
    }

    override suspend fun getBlock(ref: BlockRef): ByteArray {
        // use closes the response body once the bytes are read.
        val bytes = api.get(ref.sha256).use { it.bytes() }
        val actual = RepoCrypto.sha256Hex(bytes)
        // Both the SHA-256 of the received bytes and their length must match the ref; any mismatch
        // throws RepoCorruptException instead of returning the data.
        if (actual != ref.sha256 || bytes.size.toLong() != ref.size) {
            throw RepoCorruptException(
                "block ${ref.sha256} arrived as $actual (${bytes.size} bytes)",
            )
        }
        return bytes
    }

    /** The server's durability report for its blocks. */
    suspend fun durability(): Durability = Durability.fromJson(api.durability())
}
