package com.jalnevia.strata.backup.formats

/** One member of a zip archive, as recorded in the central directory. */
data class ZipMember(
    val name: String,
    /** 0 = stored, 8 = deflate. */
    val method: Int,
    val crc: Long,
    val compressedSize: Long,
    val size: Long,
    /** Offset of this member's local file header. */
    val localHeaderOffset: Long,
)
