/*
 * Serves positioned reads from a FileChannel, either as a whole byte array or as a length-bounded
 * stream, without moving the channel's own position. Both paths go through readAt, and each stream
 * keeps its own position and remaining count, so several streams can read the same channel
 * independently.
 */
package com.jalnevia.strata.backup

import java.io.EOFException
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.channels.FileChannel

/**
 * Random access over any [FileChannel]; [onClose] runs when this is closed.
 */
open class ChannelRandomRead(
    private val channel: FileChannel,
    override val size: Long,
    private val onClose: () -> Unit,
) : RandomRead {

    /** Reads into [buffer] at [position]; returns bytes read, -1 at end. */
    protected fun readAt(position: Long, buffer: ByteBuffer): Int =
        channel.read(buffer, position)

    override fun read(offset: Long, length: Int): ByteArray {
        val buf = ByteBuffer.allocate(length)
        var pos = offset
        // Loops because one channel read may fill only part of the buffer; a file shorter than
        // offset plus length raises EOFException instead of returning partial data.
        while (buf.hasRemaining()) {
            val n = readAt(pos, buf)
            if (n < 0) throw EOFException("unexpected end of file at $pos")
            pos += n
        }
        return buf.array()
    }

    override fun stream(offset: Long, length: Long): InputStream =
        object : InputStream() {
            private var position = offset
            private var remaining = length

            override fun read(): Int {
                val one = ByteArray(1)
                return if (read(one, 0, 1) <= 0) -1 else one[0].toInt() and 0xFF
            }

            override fun read(b: ByteArray, off: Int, len: Int): Int {
                if (remaining <= 0) return -1
                // Wrapping at most remaining bytes keeps the stream from reading past offset plus
                // length.
                val buf = ByteBuffer.wrap(b, off, minOf(len.toLong(), remaining).toInt())
                val n = readAt(position, buf)
                if (n <= 0) return -1
                position += n
                remaining -= n
                return n
            }
        }

    override fun close() = onClose()
}
