/*
 * Exposes the cursor's zip stream as an InputStream; each read delegates directly and throws
 * NullPointerException if cursor.zip is null.
 */
package com.jalnevia.strata.backup.formats

import java.io.InputStream

internal class CursorSeekStream(private val cursor: FormatRepository.Cursor) : InputStream() {
    override fun read(): Int = cursor.zip!!.read()
    override fun read(b: ByteArray, off: Int, len: Int): Int = cursor.zip!!.read(b, off, len)
}
