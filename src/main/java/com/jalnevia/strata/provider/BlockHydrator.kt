package com.jalnevia.strata.provider

import com.jalnevia.strata.data.BlockRef
import com.jalnevia.strata.data.BlocksApi
import com.jalnevia.strata.data.ScdcChunker
import com.jalnevia.strata.data.StrataApiException
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

/**
 * Moves data from the cloud onto this device.
 *
 * It is used in two situations:
 *
 * - **Hydrating a file stub** ([hydrate]): turning a block list into the file it
 *   describes.
 * - **Keeping blocks on this device** ([fetchAll]): pulling whatever is missing, and
 *   pinning it when asked to.
 *
 * Every block is checked against its size and SHA-256 hash, whether it comes from the
 * cache or from the server.
 */
class BlockHydrator(
    private val api: BlocksApi,
    internal val cache: BlockCache,
    private val parallelism: Int = MAX_PARALLEL,
) {

    init {
        require(parallelism in 1..MAX_PARALLEL) { "parallelism must be 1..6" }
    }

    /**
     * Assembles a file from its block list.
     *
     * Blocks arrive in any order and each is written at its own offset.
     *
     * The file does not appear at [target] until every block is written and the length
     * checked; until then it is a `.part` file next to it, which is deleted on failure.
     */
    suspend fun hydrate(
        refs: List<BlockRef>,
        target: File,
        expectedSize: Long? = null,
        progress: ((done: Long, total: Long) -> Unit)? = null,
    ): File = withContext(Dispatchers.IO) {
        refs.forEach { validate(it) }
        val total = refs.sumOf { it.size }
        // This fails before any download or file is created.
        if (expectedSize != null && expectedSize != total) {
            throw BlockIntegrityException("Block sizes add up to $total bytes, the file is $expectedSize")
        }

        // A block that appears twice in the file is downloaded once and written at both
        // offsets.
        val offsets = HashMap<String, MutableList<Long>>()
        val order = ArrayList<BlockRef>()
        var position = 0L
        for (ref in refs) {
            // Keep the first ref for each hash and the offsets in file order. For example, A(4),
            // B(2), A(4) gives A at 0 and 6 and B at 4, for a total of 10.
            offsets.getOrPut(ref.sha256) {
                order.add(ref)
                ArrayList()
            }.add(position)
            position += ref.size
        }

        target.parentFile?.mkdirs()
        val tmp = File(target.parentFile, "${target.name}.part")
        val done = AtomicLong(0)
        var ok = false
        try {
            RandomAccessFile(tmp, "rw").use { file ->
                // Size it up front so every block is written at its final offset.
                file.setLength(total)
                val channel = file.channel
                val gate = Semaphore(parallelism)

                coroutineScope {
                    order.forEach { ref ->
                        launch {
                            // The permit covers only fetching. Writing to disk happens after it is
                            // released.
                            val bytes = gate.withPermit { blockBytes(ref, pinned = false) }
                            // If a sibling block has already failed and cancelled the scope, stop
                            // here before writing anything.
                            ensureActive()
                            for (offset in offsets.getValue(ref.sha256)) {
                                var at = offset
                                // Wrap the array again for each offset, because the previous write
                                // left the old buffer's position at its end.
                                val buf = ByteBuffer.wrap(bytes)
                                while (buf.hasRemaining()) {
                                    // A positional write can take fewer bytes than are left, so
                                    // loop until the buffer is empty. It never moves the channel's
                                    // shared position, which lets blocks be written concurrently
                                    // at their own offsets.
                                    at += channel.write(buf, at)
                                }
                                // Progress advances once per offset, so a repeated block counts
                                // each time and `done` reaches `total`. It may be called from
                                // several coroutines at once.
                                progress?.invoke(done.addAndGet(ref.size), total)
                            }
                        }
                    }
                }
                channel.force(false)
                if (file.length() != total) {
                    throw BlockIntegrityException("Hydrated ${file.length()} bytes, expected $total")
                }
            }
            AtomicFiles.replace(tmp, target)
            ok = true
            target
        } finally {
            // This runs on cancellation too, so a partial file never stays behind.
            if (!ok) tmp.delete()
        }
    }

    /**
     * Pulls whatever [refs] is missing from this device, pinning the blocks when
     * [pinned] is set.
     */
    suspend fun fetchAll(refs: List<BlockRef>, pinned: Boolean) {
        withContext(Dispatchers.IO) {
            refs.forEach { validate(it) }
            val gate = Semaphore(parallelism)
            coroutineScope {
                refs.distinctBy { it.sha256 }.forEach { ref ->
                    launch {
                        // When pin returns true, nothing is fetched.
                        if (pinned && cache.pin(ref.sha256)) return@launch
                        if (!pinned && cache.contains(ref.sha256)) return@launch
                        gate.withPermit { blockBytes(ref, pinned) }
                    }
                }
            }
        }
    }

    /**
     * The bytes of one block, from this device if it is here and from the server if it
     * is not, verified either way.
     *
     * A cached block that does not match its size and hash is fetched again.
     */
    suspend fun blockBytes(ref: BlockRef, pinned: Boolean): ByteArray {
        cache.read(ref.sha256)?.let { cached ->
            if (cached.size.toLong() == ref.size && sha256Hex(cached) == ref.sha256) {
                // The block is put again so it becomes pinned.
                if (pinned) cache.put(ref.sha256, cached, pinned = true)
                return cached
            }
            // Bad on disk. Fetch a fresh one.
        }
        val bytes = download(ref)
        cache.put(ref.sha256, bytes, pinned)
        return bytes
    }

    private suspend fun download(ref: BlockRef): ByteArray {
        var last: IOException? = null
        repeat(ATTEMPTS) {
            try {
                val bytes = api.get(ref.sha256).use { response ->
                    readExactly(response.byteStream(), ref)
                }
                verify(ref, bytes)
                return bytes
            } catch (e: StrataApiException) {
                // Client errors are thrown at once. Other failures are retried up to ATTEMPTS
                // times, and the last one is rethrown.
                if (e.httpStatus in 400..499) throw e         // 404 does not become 200
                last = e
            } catch (e: IOException) {
                last = e
            }
        }
        throw last ?: IOException("Could not download block ${ref.sha256}")
    }

    /** Reads exactly `ref.size` bytes. A short block is a block we have to discard. */
    private fun readExactly(input: java.io.InputStream, ref: BlockRef): ByteArray {
        // This cannot overflow, because validate caps sizes at 8_388_608.
        val size = ref.size.toInt()
        val out = ByteArray(size)
        var offset = 0
        while (offset < size) {
            val read = input.read(out, offset, size - offset)
            if (read < 0) throw BlockIntegrityException(
                "Block ${ref.sha256} ended after $offset of $size bytes",
            )
            offset += read
        }
        // One byte more and we do not know what we have got.
        if (input.read() >= 0) throw BlockIntegrityException(
            "Block ${ref.sha256} is longer than $size bytes",
        )
        return out
    }

    private fun verify(ref: BlockRef, bytes: ByteArray) {
        if (bytes.size.toLong() != ref.size) throw BlockIntegrityException(
            "Block ${ref.sha256} has ${bytes.size} bytes, expected ${ref.size}",
        )
        val got = sha256Hex(bytes)
        if (got != ref.sha256) throw BlockIntegrityException(
            "Block ${ref.sha256} failed verification (got $got)",
        )
    }

    /** Rejects malformed block names and sizes no block can have. */
    private fun validate(ref: BlockRef) {
        BlockNames.require(ref.sha256)
        if (ref.size !in 0L..8_388_608L) {
            throw BlockIntegrityException("Block ${ref.sha256} has an impossible size ${ref.size}")
        }
    }

    companion object {
        /** Most blocks fetched at once. */
        const val MAX_PARALLEL = 6
        private const val ATTEMPTS = 2

        fun sha256Hex(bytes: ByteArray): String =
            ScdcChunker.hex(MessageDigest.getInstance("SHA-256").digest(bytes))
    }
}
