package com.jalnevia.strata.backup.formats

import java.io.OutputStream
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Writes a zip archive member by member (ZIP64 where the sizes need it). [finish] writes the
 * central directory and leaves the underlying stream open.
 */
class ZipArchiveWriter(out: OutputStream) {
    private val zip = ZipOutputStream(out)

    /** Member bytes go to the archive; closing it ends nothing. */
    private val member = object : OutputStream() {
        override fun write(b: Int) = zip.write(b)
        override fun write(b: ByteArray, off: Int, len: Int) = zip.write(b, off, len)
    }

    fun putDeflated(name: String, timeMs: Long, write: (OutputStream) -> Unit) {
        zip.putNextEntry(ZipEntry(name).apply {
            method = ZipEntry.DEFLATED
            time = timeMs
        })
        write(member)
        zip.closeEntry()
    }

    /** A stored member needs its [size] and [crc] up front; bytes that disagree fail the member. */
    fun putStored(name: String, timeMs: Long, size: Long, crc: Long, write: (OutputStream) -> Unit) {
        zip.putNextEntry(ZipEntry(name).apply {
            method = ZipEntry.STORED
            time = timeMs
            this.size = size
            compressedSize = size
            this.crc = crc
        })
        write(member)
        zip.closeEntry()
    }

    fun finish() = zip.finish()

    companion object {
        fun crc32(bytes: ByteArray): Long = CRC32().apply { update(bytes) }.value
    }
}
