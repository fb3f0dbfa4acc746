package com.jalnevia.strata.provider

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.jalnevia.strata.data.BlockFrames
import com.jalnevia.strata.data.BlockQueryRequest
import com.jalnevia.strata.data.BlockRef
import com.jalnevia.strata.data.BlocksApi
import com.jalnevia.strata.data.CommitResponse
import com.jalnevia.strata.data.ScdcChunker
import com.jalnevia.strata.data.StrataApiException
import java.io.File
import java.io.IOException
import java.util.Date
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Uploads one local file to Strata as content blocks, then
 * commits the ordered block list. The file is read once to plan
 * the upload and once more to send it; each transfer leaves as
 * soon as all of its blocks have been read. Blocks the server
 * already holds are not sent.
 */
class BlockUploader(
    private val api: BlocksApi,
    private val parallelism: Int,
    private val now: () -> Date = { Date() },
    private val maxBatchBytes: Long = 8L * 1024 * 1024,
) {
    init {
        // Parallelism also bounds how many completed transfers are buffered in memory.
        require(parallelism in 1..6) { "parallelism must be 1..6" }
    }

    /**
     * Uploads [source] and commits it at [remotePath] with the
     * given [mtime]. Blocks already held remotely are not sent;
     * a commit reporting missing blocks triggers one recovery
     * pass to upload them.
     *
     * [collision] decides how the file is renamed when the commit
     * meets a conflict (HTTP 409).
     */
    suspend fun upload(
        source: File,
        remotePath: String,
        mtime: Double,
        ifVersion: String?,
        collision: CollisionPolicy,
        progress: ((uploadedBytes: Long, totalBytes: Long) -> Unit)? = null,
    ): UploadOutcome = withContext(Dispatchers.IO) {
        // The path is checked after normalization and before the file is opened, so an empty name
        // fails without reading anything.
        val path = DocumentIds.normalize(remotePath)
        if (path.isEmpty()) {
            throw IOException("An upload needs a file name")
        }

        // Planning pass: chunk the file without
        // retaining the bytes.
        val refs = source.inputStream().buffered(BUFFER).use { input ->
            ScdcChunker(input, false).refs()
        }
        val totalBytes = refs.sumOf { it.size }
        // The chunker's block sizes must add up to the file length; a mismatch means the file grew
        // or shrank while being read.
        if (totalBytes != source.length()) {
            throw IOException("${source.name} changed while it was being read")
        }

        val missing = queryMissing(refs)
        val transfers = UploadPlanner.planTransfers(refs, missing, maxBatchBytes)
        val uploadedBytes = send(source, transfers, totalBytes, progress)

        val commit = commitResolving(
            path = path,
            size = totalBytes,
            mtime = mtime,
            refs = refs,
            ifVersion = ifVersion,
            collision = collision,
            source = source,
            progress = progress,
        )

        UploadOutcome(
            commit.first,
            commit.second.version,
            totalBytes,
            uploadedBytes + commit.third,
            (totalBytes - uploadedBytes - commit.third).coerceAtLeast(0),
            commit.first != path,
        )
    }

    /** Which of [refs]'s blocks the server does not yet hold. */
    suspend fun queryMissing(refs: List<BlockRef>): Set<String> {
        val missing = mutableSetOf<String>()
        for (batch in UploadPlanner.queryBatches(refs.map { it.sha256 })) {
            val response = retrying { api.query(BlockQueryRequest(batch)) }
            // Entries that BlockNames.isHash rejects are dropped from the missing set.
            missing += response.missing.orEmpty().filter(BlockNames::isHash)
        }
        return missing
    }

    /**
     * Streams the file and uploads each transfer as soon as all
     * of its blocks have been read, with at most [parallelism]
     * transfers in flight. Fails if some transfer never saw all
     * of its blocks.
     *
     * Returns the bytes actually sent over the wire.
     */
    private suspend fun send(
        source: File,
        transfers: List<BlockTransfer>,
        totalBytes: Long,
        progress: ((Long, Long) -> Unit)?,
    ): Long {
        if (transfers.isEmpty()) {
            // Nothing to send, so progress reports the whole file as done at once.
            progress?.invoke(totalBytes, totalBytes)
            return 0
        }

        // Map every hash that some transfer needs to its transfer.
        val neededBy = HashMap<String, Int>() // hash -> index of transfer
        transfers.forEachIndexed { index, transfer ->
            transfer.refs.forEach { neededBy[it.sha256] = index }
        }
        val bufferedBlocks = arrayOfNulls<LinkedHashMap<String, ByteArray>>(transfers.size)
        val transferReady = BooleanArray(transfers.size)
        val uploadedBytes = AtomicLong(0L)

        var pendingBytes = 0L
        for (t in transfers) pendingBytes += t.bytes
        // Bytes the server already holds count as done from the start.
        val reusedBytes = totalBytes - pendingBytes
        val admission = Semaphore(parallelism)

        // coroutineScope returns only after every launched transfer finishes; a failing transfer
        // cancels the others and its exception propagates out of send.
        coroutineScope {
            source.inputStream().buffered(BUFFER).use { input ->
                val chunker = ScdcChunker(input, true)
                while (true) {
                    val chunk = chunker.next() ?: break
                    val ti = neededBy[chunk.sha256] ?: continue
                    // Once a transfer has been handed off, repeats of its blocks later in the file
                    // are skipped.
                    if (transferReady[ti]) continue
                    val buf = bufferedBlocks[ti]
                        ?: LinkedHashMap<String, ByteArray>().also { bufferedBlocks[ti] = it }
                    // Buffers are keyed by hash, so a block that repeats before its transfer is
                    // complete is stored once.
                    if (chunk.sha256 in buf) continue
                    buf[chunk.sha256] = chunk.data
                    val transfer = transfers[ti]
                    // Not all of the transfer's blocks read yet.
                    if (buf.size < transfer.refs.size) continue
                    // The launched coroutine keeps its own reference to buf, so clearing the slot
                    // drops only the reader's reference.
                    bufferedBlocks[ti] = null // free memory
                    transferReady[ti] = true
                    // Acquiring before launch pauses reading while parallelism transfers are in
                    // flight, so at most that many completed buffers are held at once, plus any
                    // transfers still partly read.
                    admission.acquire()
                    launch {
                        try {
                            sendTransfer(transfer, buf)
                            val sent = uploadedBytes.addAndGet(transfer.bytes)
                            progress?.invoke(reusedBytes + sent, totalBytes)
                        } finally {
                            admission.release()
                        }
                    }
                }
            }
        }

        // A transfer left unready means the second read produced different blocks from the
        // planning pass.
        for (ready in transferReady) {
            if (!ready) {
                throw IOException("${source.name} changed while it was being uploaded")
            }
        }
        return uploadedBytes.get()
    }

    /**
     * Uploads one transfer. A single new block goes out as one
     * put, several as one framed stream.
     */
    private suspend fun sendTransfer(transfer: BlockTransfer, data: Map<String, ByteArray>) {
        when (transfer) {
            is BlockTransfer.Put -> {
                // getValue cannot fail here, because a transfer is sent only after every one of
                // its hashes has been buffered.
                val bytes = data.getValue(transfer.ref.sha256)
                retrying { api.put(transfer.ref.sha256, bytes.toRequestBody(OCTET_STREAM)) }
            }
            is BlockTransfer.Batch -> {
                val frames = BlockFrames.encode(
                    transfer.refs.map { it.sha256 to data.getValue(it.sha256) },
                )
                retrying { api.batch(frames.toRequestBody(BLOCK_FRAMES)) }
            }
        }
    }

    /**
     * Commits the manifest, resolving collisions. A conflict is
     * resolved by renaming. A `missing_blocks` reply triggers one
     * upload of the blocks the server reports missing before
     * giving up.
     *
     * Returns (resolved-path, commit-response, recovery-resend-bytes).
     */
    private suspend fun commitResolving(
        path: String,
        size: Long,
        mtime: Double,
        refs: List<BlockRef>,
        ifVersion: String?,
        collision: CollisionPolicy,
        source: File,
        progress: ((Long, Long) -> Unit)?,
    ): Triple<String, CommitResponse, Long> {
        var target = path
        var version = ifVersion
        var recoveredBytes = 0L
        var recovered = false
        var attempts = 0
        while (true) {
            try {
                val response = commit(
                    path = target,
                    size = size,
                    mtime = mtime,
                    refs = refs,
                    ifVersion = version,
                )
                return Triple(target, response, recoveredBytes)
            } catch (error: StrataApiException) {
                when {
                    // Recovery runs at most once; a second missing_blocks reply is rethrown.
                    error.httpStatus == 400 &&
                        error.code == "missing_blocks" && !recovered -> {
                        // Upload whatever the server still
                        // reports missing, then commit again.
                        recovered = true
                        val missing = queryMissing(refs)
                        val transfers = UploadPlanner.planTransfers(refs, missing, maxBatchBytes)
                        // The recovery pass reports progress against the full size again, starting
                        // from the bytes the server already holds.
                        recoveredBytes += send(source, transfers, size, progress)
                        // Loop retries the commit.
                    }

                    // After 50 renames a further 409 is rethrown.
                    error.httpStatus == 409 && attempts < MAX_COLLISION_ATTEMPTS -> {
                        attempts += 1
                        // Each new name comes from the original path and the attempt number, not
                        // from the previous renamed target.
                        target = when (collision) {
                            CollisionPolicy.CONFLICT_COPY ->
                                UploadPlanner.conflictPath(path, now(), attempts)
                            CollisionPolicy.UNIQUE_NAME ->
                                UploadPlanner.numberedPath(path, attempts)
                        }
                        // Renaming abandons the read version.
                        version = ""
                    }

                    else -> throw error
                }
            }
        }
    }

    private suspend fun commit(
        path: String,
        size: Long,
        mtime: Double,
        refs: List<BlockRef>,
        ifVersion: String?,
    ): CommitResponse {
        val response = api.commit(
            commitBody(path, size, mtime, refs, ifVersion),
        )
        // A missing status counts as success.
        if (response.status != null && response.status != "success") {
            // Status 200 is neither 400 nor 409, so commitResolving rethrows this without a retry.
            throw StrataApiException(200, null, "The server did not commit $path")
        }
        return response
    }

    /**
     * Retries transport failures and 5xx/408/429 up to 3
     * attempts, waiting 500 ms before the second and 1000 ms
     * before the third. Other 4xx never retry.
     */
    private suspend fun <T> retrying(block: suspend () -> T): T {
        var lastFailure: IOException? = null
        for (attempt in 0 until ATTEMPTS) {
            if (attempt > 0) {
                // Waits 500 ms before the second attempt and 1000 ms before the third.
                delay(BACKOFF_MS * attempt)
            }
            try {
                return block()
            } catch (error: StrataApiException) {
                // 408 and 429 fall through and are retried like 5xx and transport errors.
                if (
                    error.httpStatus in 400..499 &&
                    error.httpStatus != 408 && error.httpStatus != 429
                ) {
                    throw error
                }
                lastFailure = error
            } catch (error: IOException) {
                lastFailure = error
            }
        }
        // lastFailure is null only if no attempt ran.
        throw lastFailure ?: IOException("Upload request failed")
    }

    companion object {
        private const val ATTEMPTS = 3
        private const val BACKOFF_MS = 500L
        private const val MAX_COLLISION_ATTEMPTS = 50
        private const val BUFFER = 64 * 1024
        private val OCTET_STREAM = "application/octet-stream".toMediaType()
        private val BLOCK_FRAMES = "application/x-strata-blocks".toMediaType()

        /** The commit body. */
        fun commitBody(
            path: String,
            size: Long,
            mtime: Double,
            refs: List<BlockRef>,
            ifVersion: String?,
        ): JsonObject {
            val body = JsonObject()
            body.addProperty("path", path)
            body.addProperty("size", size)
            body.addProperty("mtime", mtime)
            val blocks = JsonArray()
            for (ref in refs) {
                blocks.add(ref.toJson())
            }
            body.add("blocks", blocks)
            // if_version is omitted when there is no base version.
            if (ifVersion != null) {
                body.addProperty("if_version", ifVersion)
            }
            return body
        }
    }
}
