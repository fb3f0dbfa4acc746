package com.jalnevia.strata.backup.formats

/** Header fields of a tar entry. */
data class TarEntry(val name: String, val size: Long, val mtimeSeconds: Long, val type: Char) {
    /** Regular-file type flags: '0', NUL and '7'. */
    val isFile: Boolean get() = type == '0' || type == '\u0000' || type == '7'
}
