/*
 * Writes the whole small byte array to the supplied output stream, unchanged.
 */
package com.jalnevia.strata.backup.formats

import java.io.OutputStream

internal class TarItemWriter(private val small: ByteArray) : (OutputStream) -> Unit {
    override fun `invoke`(out: OutputStream) = out.write(small)
}
