package com.jalnevia.strata.backup

import java.io.Closeable
import java.io.IOException
import java.io.InputStream

/** Random-access reads of a byte object. */
interface RandomRead : Closeable {
    /** Total object size in bytes. */
    val size: Long

    /** Reads [length] bytes starting at [offset]. */
    @Throws(IOException::class)
    fun read(
        offset: Long,
        length: Int,
    ): ByteArray

    /** Streams up to [length] bytes starting at [offset]. */
    @Throws(IOException::class)
    fun stream(
        offset: Long,
        length: Long,
    ): InputStream
}
