package com.jalnevia.strata.data

import java.io.InputStream
import java.security.MessageDigest

/**
 * Streams a file through a gear-hash cut test, computing each chunk's SHA-256 and its whole-file
 * SHA-256 as it goes. The buffer is bounded by the max chunk size (8 MiB), so a large file streams
 * without ever being read into memory whole.
 */
class ScdcChunker(private val input: InputStream, private val keepData: Boolean = true) {
    /**
     * Sized to the 8 MiB max chunk, so one refill always holds a full candidate chunk.
     */
    private val buf = ByteArray(8388608)
    private var len = 0
    private var offset = 0L
    private var h = 0
    private var eof = false
    private val whole = MessageDigest.getInstance("SHA-256")
    private var finishedDigest: String? = null

    /** Whole-file SHA-256 (hex). Only valid after the stream is exhausted ([next] returned null). */
    val wholeFileSha256: String
        get() = checkNotNull(finishedDigest) { "the stream has not been fully chunked yet" }

    /** Bytes consumed so far (the whole file size once exhausted). */
    val bytesRead: Long
        get() = offset

    private fun fill() {
        // read may return fewer bytes than asked, so loop until the buffer is full or the stream
        // ends.
        while (len < buf.size && !eof) {
            val n = input.read(buf, len, buf.size - len)
            if (n < 0) eof = true else len += n
        }
    }

    /** The next chunk, or null at end of stream. */
    fun next(): ScdcChunk? {
        fill()
        if (len == 0) {
            // digest() resets the hasher, so later null returns keep the first value.
            if (finishedDigest == null) finishedDigest = hex(whole.digest())
            return null
        }
        val gear = Scdc.GEAR
        // h is never reset between chunks, so cut points also depend on earlier bytes.
        var cut: Int? = null
        // A buffer this short only happens at the stream's tail. It becomes one chunk, still
        // rolled into h.
        if (len <= 524288) {
            for (i in 0 until len) h = (h shl 1) + gear[buf[i].toInt() and 0xff]
        } else {
            val normalEnd = minOf(2097152, len)
            val maxEnd = minOf(8388608, len)
            for (i in 0 until 524288) h = (h shl 1) + gear[buf[i].toInt() and 0xff]
            var i = 524288
            // Stricter cut test up to the normal size, looser one after it.
            while (i < normalEnd) {
                h = (h shl 1) + gear[buf[i].toInt() and 0xff]
                // Before 2 MiB, bits 9-31 must all be zero. After that only bits 13-31 must be, so
                // a cut becomes likelier.
                if ((h and 0x1ff.inv()) == 0) { cut = i + 1; break }
                i++
            }
            if (cut == null) {
                while (i < maxEnd) {
                    h = (h shl 1) + gear[buf[i].toInt() and 0xff]
                    if ((h and 0x1fff.inv()) == 0) { cut = i + 1; break }
                    i++
                }
            }
        }
        // With no cut this is just len. For example, a 300 KiB tail yields one 300 KiB chunk.
        val c = cut ?: maxOf(minOf(len, 8388608), minOf(len, 524288))
        val d = MessageDigest.getInstance("SHA-256")
        d.update(buf, 0, c)
        whole.update(buf, 0, c)
        // buf is reused on the next call, so the chunk data must be copied.
        val data = if (keepData) buf.copyOfRange(0, c) else ByteArray(0)
        val chunk = ScdcChunk(offset, c, hex(d.digest()), data)
        offset += c
        // Leftover bytes move to the front so that fill appends after them.
        System.arraycopy(buf, c, buf, 0, len - c)
        len -= c
        return chunk
    }

    /** Chunk the whole stream, returning block refs. */
    fun refs(): List<BlockRef> = buildList { while (true) { add((next() ?: break).ref()) } }

    companion object {
        private val HEX = "0123456789abcdef".toCharArray()
        fun hex(bytes: ByteArray): String {
            val s = CharArray(bytes.size * 2)
            for (i in bytes.indices) {
                s[2 * i] = HEX[(bytes[i].toInt() and 0xff) ushr 4]
                s[2 * i + 1] = HEX[bytes[i].toInt() and 0x0f]
            }
            return String(s)
        }
    }
}
