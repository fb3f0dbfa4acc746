package com.jalnevia.strata.backup.formats

import java.io.EOFException
import java.io.InputStream

/**
 * Reads a tar archive member by member: [next] gives the next header (GNU long names and pax
 * `path` records applied), [stream] the current member's bytes. The underlying stream is not
 * closed here.
 */
class TarReader(private val input: InputStream) {
    private var remaining = 0L
    private var padding = 0L

    fun next(): TarEntry? {
        var longName: String? = null
        while (true) {
            skip(remaining + padding)
            remaining = 0
            padding = 0
            val h = ByteArray(TarWriter.BLOCK)
            if (!readBlock(h) || h.all { it.toInt() == 0 }) return null
            val size = number(h, 124, 12)
            val type = (h[156].toInt() and 0xff).toChar()
            remaining = size
            padding = (TarWriter.BLOCK - size % TarWriter.BLOCK) % TarWriter.BLOCK
            when (type) {
                'L' -> longName = String(readData(size), Charsets.UTF_8).trimEnd('\u0000')
                'x' -> String(readData(size), Charsets.UTF_8).lineSequence()
                    .map { it.substringAfter(' ', "") }
                    .firstOrNull { it.startsWith("path=") }?.let { longName = it.removePrefix("path=") }
                else -> {
                    val prefix = if (String(h, 257, 5, Charsets.US_ASCII) == "ustar") text(h, 345, 155) else ""
                    val plain = text(h, 0, 100)
                    val name = longName ?: if (prefix.isEmpty()) plain else "$prefix/$plain"
                    return TarEntry(name, size, number(h, 136, 12), type)
                }
            }
        }
    }

    /** The current member's bytes; reading past them gives end of stream. */
    fun stream(): InputStream = object : InputStream() {
        override fun read(): Int {
            if (remaining <= 0) return -1
            val b = input.read()
            if (b < 0) throw EOFException("tar member cut short")
            remaining--
            return b
        }

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            if (remaining <= 0) return -1
            val n = input.read(b, off, minOf(len.toLong(), remaining).toInt())
            if (n < 0) throw EOFException("tar member cut short")
            remaining -= n
            return n
        }
    }

    private fun readData(size: Long): ByteArray {
        val data = stream().readBytes()
        if (data.size.toLong() != size) throw EOFException("tar member cut short")
        return data
    }

    private fun readBlock(block: ByteArray): Boolean {
        var read = 0
        while (read < block.size) {
            val n = input.read(block, read, block.size - read)
            if (n < 0) {
                if (read == 0) return false
                throw EOFException("tar header cut short")
            }
            read += n
        }
        return true
    }

    private fun skip(count: Long) {
        var left = count
        val buffer = ByteArray(8192)
        while (left > 0) {
            val n = input.read(buffer, 0, minOf(left, buffer.size.toLong()).toInt())
            if (n < 0) throw EOFException("tar archive cut short")
            left -= n
        }
    }

    private fun text(h: ByteArray, offset: Int, length: Int): String {
        var end = offset
        while (end < offset + length && h[end].toInt() != 0) end++
        return String(h, offset, end - offset, Charsets.UTF_8)
    }

    /** An octal field, or a base-256 one when its first byte has the high bit set. */
    private fun number(h: ByteArray, offset: Int, length: Int): Long {
        if (h[offset].toInt() and 0x80 != 0) {
            var value = 0L
            for (i in offset + 1 until offset + length) value = (value shl 8) or (h[i].toLong() and 0xff)
            return value
        }
        return text(h, offset, length).trim().ifEmpty { "0" }.toLong(8)
    }
}
