package com.jalnevia.strata.update

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Fetches the APK and its detached signature, then verifies what arrived.
 *
 * Integrity is checked before the file is handed back: the bytes must have the size the manifest
 * promises and must hash to its SHA-256. A download that fails the checksum is deleted.
 *
 * - An interrupted download resumes with an HTTP `Range` request instead of starting over. The
 *   partial file is only ever resumed when it is strictly smaller than the manifest's size; once the
 *   bytes are whole the checksum is still verified, and the lot is discarded if it does not match.
 * - Progress is reported from the bytes actually held, against the manifest's size, and is
 *   resume-aware (a `206` continues from the bytes already on disk).
 *
 * The manifest's size and checksum are not optional. Without them there is nothing to resume
 * against and nothing to verify against, so a manifest that does not name them is a failure.
 */
class ApkDownloader(private val client: OkHttpClient) {

    /**
     * Streams [url] into [part], resuming where it left off, and returns the file once it is whole
     * and its SHA-256 is [sha256].
     *
     * A connection that ends mid-stream leaves the partial file in place, and the next call resumes
     * from its length.
     */
    @Throws(IOException::class)
    fun download(
        url: String,
        part: File,
        sizeBytes: Long,
        sha256: String,
        onProgress: ((done: Long, total: Long) -> Unit)? = null,
    ): File {
        if (!url.startsWith("https://") && !url.startsWith("http://")) {
            throw UpdateFailure("not an http(s) URL: $url")
        }
        // Only 64 lowercase hex digits pass, so an uppercase checksum is refused.
        if (sizeBytes <= 0 || !Regex("[0-9a-f]{64}").matches(sha256)) {
            throw UpdateFailure("the manifest names no size or checksum")
        }
        part.parentFile?.mkdirs()

        val total = sizeBytes
        // The leftover length is the resume point.
        var done = if (part.exists()) part.length() else 0L
        // A leftover longer than the artifact cannot be a prefix of it, so it is discarded.
        if (done > total) {
            part.delete()
            done = 0
        }

        // When the file is already whole, no request is made and it goes straight to the checksum.
        if (done < total) {
            val request = Request.Builder()
                .url(url)
                .get()
                .apply { if (done > 0) header("Range", "bytes=$done-") }
                .build()
            client.newCall(request).execute().use { response ->
                if (response.code == 416) {
                    // The server will not serve the requested range, so the partial bytes are dropped.
                    part.delete()
                    throw UpdateFailure("the server refused to resume the download")
                }
                if (!response.isSuccessful) {
                    throw UpdateFailure("download failed: HTTP ${response.code}")
                }
                // A 206 counts as a resume only when a Range header was actually sent.
                val resumed = done > 0 && response.code == 206
                if (done > 0 && !resumed) {
                    // We asked for the rest and got the whole thing. Appending that body after the
                    // bytes we already hold would corrupt the file, so the transfer starts over.
                    done = 0
                } else if (resumed) {
                    // A resumed transfer must say, in Content-Range, that it starts where we left off.
                    val range = response.header("Content-Range").orEmpty()
                    // With 4096 bytes held, the header must begin with "bytes 4096-".
                    if (!range.startsWith("bytes $done-")) {
                        part.delete()
                        throw UpdateFailure("the server resumed the download at the wrong place")
                    }
                }

                val body = response.body ?: throw UpdateFailure("the download has no body")
                // The file is appended to only on a true resume. When done was reset to 0, it is
                // truncated.
                FileOutputStream(part, done > 0).use { out ->
                    body.byteStream().use { input ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            done += read
                            // A stream longer than the manifest promised is not the artifact it
                            // describes, so it is refused mid-flight rather than written out whole.
                            if (done > total) break
                            out.write(buffer, 0, read)
                            onProgress?.invoke(done, total)
                        }
                    }
                    // Flushed to disk before the size and checksum are read back.
                    out.fd.sync()
                }

                if (done > total) {
                    part.delete()
                    throw UpdateFailure("the download is larger than the manifest says")
                }
            }
        }

        // The length on disk is checked, not the running count, so a stream that ended early is
        // caught.
        val got = part.length()
        if (got != total) {
            // Not an integrity failure: the partial bytes are kept so a later call can resume.
            throw UpdateFailure("download incomplete ($got of $total bytes)")
        }

        val actual = UpdatePolicy.sha256Hex(part)
        if (actual != sha256) {
            part.delete()
            throw UpdateFailure("the download does not match the manifest's checksum");
        }
        return part
    }

    /**
     * Fetches the detached signature that signs the manifest. At most one byte past the 512-byte
     * limit is read, so an oversized response is refused without buffering all of it.
     */
    @Throws(IOException::class)
    fun signature(url: String): String {
        val request = Request.Builder().url(url).get().build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw UpdateFailure("the signature is unavailable: HTTP ${response.code}")
            // Reading 513 bytes is enough to tell that the limit was exceeded.
            val bytes = response.body?.byteStream()?.use { input ->
                input.readNBytesCompat(513)
            } ?: ByteArray(0)
            if (bytes.size > 512) throw UpdateFailure("the signature file is too large")
            // Surrounding whitespace such as a trailing newline is dropped.
            return String(bytes, Charsets.US_ASCII).trim()
        }
    }

    /** Reads until [limit] bytes are held or the stream ends. */
    @Throws(IOException::class)
    private fun InputStream.readNBytesCompat(limit: Int): ByteArray {
        val out = ByteArrayOutputStream()
        val chunk = ByteArray(1024)
        while (out.size() < limit) {
            // The read size is capped so the total never passes the limit.
            val read = read(chunk, 0, minOf(1024, limit - out.size()))
            if (read < 0) break
            out.write(chunk, 0, read)
        }
        return out.toByteArray()
    }
}
