package com.jalnevia.strata.backup

import java.io.BufferedInputStream
import java.io.File
import java.io.InputStream
import java.io.RandomAccessFile

/** A [RandomRead] over a real file, backed by a [RandomAccessFile] channel. */
class FileRandomRead(file: File) : RandomRead {
    private val raf = RandomAccessFile(file, "r")
    /**
     * The length is read once here, so this reader never sees later growth of the file; the
     * trailing lambda closes the file handle.
     */
    private val inner = ChannelRandomRead(raf.channel, raf.length()) { raf.close() }

    override val size: Long get() = inner.size

    override fun read(offset: Long, length: Int) = inner.read(offset, length)

    // A large buffer keeps big sequential reads from turning into many tiny syscalls.
    override fun stream(offset: Long, length: Long): InputStream =
        BufferedInputStream(inner.stream(offset, length), 65536)

    override fun close() = inner.close()
}
