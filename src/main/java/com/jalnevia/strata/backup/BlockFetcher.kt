package com.jalnevia.strata.backup

import com.jalnevia.strata.data.ScdcChunker
import java.io.OutputStream
import java.security.MessageDigest
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Fetches one file's blocks from the destination and verifies the
 * reassembled bytes against the manifest's whole-file SHA-256. Keeps up to
 * [parallelism] block fetches in flight at once (Dispatchers.IO); results
 * are written in manifest order.
 */
object BlockFetcher {

    /**
     * Output is written as it arrives, so on a failed check [out] already holds the unverified
     * bytes. An empty block list writes nothing and compares against the hash of no input.
     */
    suspend fun fetch(
        destination: BackupDestination,
        entry: BackupEntry,
        parallelism: Int,
        out: OutputStream,
        onBytes: (Long) -> Unit = {},
    ) = coroutineScope {
        val md = MessageDigest.getInstance("SHA-256")
        var written = 0L
        val inFlight = ArrayDeque<Deferred<ByteArray>>()
        // Values of zero or below still fetch one block at a time instead of never starting one.
        val width = parallelism.coerceAtLeast(1)
        var next = 0
        while (next < entry.blocks.size || inFlight.isNotEmpty()) {
            while (next < entry.blocks.size && inFlight.size < width) {
                val ref = entry.blocks[next++]
                inFlight.addLast(async(Dispatchers.IO) { destination.getBlock(ref) })
            }
            // Always awaits the oldest fetch, so bytes reach [md] and [out] in manifest order even
            // when later blocks finish first.
            val bytes = inFlight.removeFirst().await()
            md.update(bytes)
            out.write(bytes)
            written += bytes.size
            onBytes(bytes.size.toLong())
        }
        out.flush()
        val sha = ScdcChunker.hex(md.digest())
        // Size and hash are both checked once every block is written.
        if (written != entry.size || sha != entry.sha256) {
            throw RepoCorruptException(
                "${entry.path}: restored $written bytes hashing to $sha, " +
                "expected ${entry.size} bytes ${entry.sha256}",
            )
        }
    }
}
