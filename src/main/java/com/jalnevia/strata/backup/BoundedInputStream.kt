/*
 * Caps reads from source at limit bytes by counting limit down after each successful read and
 * reporting end of stream once it reaches zero.
 */
package com.jalnevia.strata.backup

import java.io.InputStream

/** Exposes only [limit] bytes of [source]. */
class BoundedInputStream(private val source: InputStream, private var limit: Long) :
    InputStream() {
    override fun read(): Int {
        if (limit <= 0) return -1
        val b = source.read()
        if (b >= 0) limit--
        return b
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        if (limit <= 0) return -1
        // With len 8192 and limit 100, this asks source for only 100 bytes.
        val n = source.read(b, off, minOf(len.toLong(), limit).toInt())
        if (n > 0) limit -= n
        return n
    }

    override fun close() = source.close()
}
