package com.jalnevia.strata.backup

import java.io.File
import java.io.OutputStream

/**
 * Copies a local file to the given output stream.
 */
internal class WriteEntryCopySecond(
    private val local: File,
) : suspend (OutputStream) -> Unit {
    override suspend fun invoke(out: OutputStream) {
        // use closes the input even if copying throws; out stays open for the caller.
        local.inputStream().use { it.copyTo(out) }
    }
}
