package com.jalnevia.strata.backup.formats

import java.io.OutputStream

/**
 * Writes a tar archive (ustar headers; a longer name goes first as a GNU long-name member). A
 * member holds exactly the size announced in its header: more bytes are dropped, fewer are
 * padded with zeros.
 */
class TarWriter(private val out: OutputStream) {

    /** Writes one file member and returns how many bytes [write] offered. */
    fun putFile(name: String, size: Long, mtimeS: Long, write: (OutputStream) -> Unit): Long {
        val nameBytes = name.toByteArray(Charsets.UTF_8)
        if (nameBytes.size > 100) {
            out.write(header(LONG_NAME, nameBytes.size + 1L, 0L, 'L'))
            out.write(nameBytes)
            out.write(0)
            pad(nameBytes.size + 1L)
        }
        out.write(header(name, size, mtimeS, '0'))
        var offered = 0L
        write(object : OutputStream() {
            override fun write(b: Int) {
                if (offered < size) out.write(b)
                offered++
            }

            override fun write(b: ByteArray, off: Int, len: Int) {
                val allowed = (size - offered).coerceIn(0L, len.toLong()).toInt()
                if (allowed > 0) out.write(b, off, allowed)
                offered += len
            }
        })
        var missing = size - offered
        val zeros = ByteArray(BLOCK)
        while (missing > 0) {
            val n = minOf(missing, BLOCK.toLong()).toInt()
            out.write(zeros, 0, n)
            missing -= n
        }
        pad(size)
        return offered
    }

    /** Ends the archive with two empty blocks. */
    fun finish() {
        out.write(ByteArray(BLOCK * 2))
        out.flush()
    }

    private fun pad(size: Long) {
        val rest = (BLOCK - size % BLOCK) % BLOCK
        if (rest > 0) out.write(ByteArray(rest.toInt()))
    }

    private fun header(name: String, size: Long, mtimeS: Long, type: Char): ByteArray {
        val h = ByteArray(BLOCK)
        val nameBytes = name.toByteArray(Charsets.UTF_8)
        System.arraycopy(nameBytes, 0, h, 0, minOf(nameBytes.size, 100))
        octal(h, 100, 8, 420) // mode 0644
        octal(h, 108, 8, 0)
        octal(h, 116, 8, 0)
        if (size < 8589934592L) {
            octal(h, 124, 12, size)
        } else {
            // Base-256 for sizes past the 11 octal digits.
            h[124] = 0x80.toByte()
            for (i in 0 until 8) h[135 - i] = (size ushr (8 * i)).toByte()
        }
        octal(h, 136, 12, mtimeS.coerceAtLeast(0))
        h[156] = type.code.toByte()
        "ustar\u000000".toByteArray(Charsets.US_ASCII).copyInto(h, 257)
        for (i in 148 until 156) h[i] = ' '.code.toByte()
        val sum = h.sumOf { it.toInt() and 0xff }
        val text = String.format("%06o", sum).toByteArray(Charsets.US_ASCII)
        text.copyInto(h, 148)
        h[154] = 0
        h[155] = ' '.code.toByte()
        return h
    }

    /** Octal digits right-aligned in [length] - 1 bytes, then NUL. */
    private fun octal(h: ByteArray, offset: Int, length: Int, value: Long) {
        val text = java.lang.Long.toOctalString(value).padStart(length - 1, '0')
        text.toByteArray(Charsets.US_ASCII).copyInto(h, offset)
        h[offset + length - 1] = 0
    }

    companion object {
        const val BLOCK = 512
        private const val LONG_NAME = "././@LongLink"
    }
}
