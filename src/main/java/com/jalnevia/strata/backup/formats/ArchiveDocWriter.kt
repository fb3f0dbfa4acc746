/*
 * Writes the captured docBytes array unchanged to whatever output stream it receives.
 */
package com.jalnevia.strata.backup.formats

import java.io.OutputStream

internal class ArchiveDocWriter(private val docBytes: ByteArray) : (OutputStream) -> Unit {
    override fun `invoke`(out: OutputStream) = out.write(docBytes)
}
