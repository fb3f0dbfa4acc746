package com.jalnevia.strata.backup.formats

/**
 * The supported backup layouts.
 *
 * `strata` is the default; `zip` and `tar.gz` write each snapshot as a single archive file.
 */
object BackupFormats {
    const val STRATA = "strata"
    const val MIRROR = "mirror"
    const val ZIP = "zip"
    const val TAR_GZ = "tar.gz"

    /**
     * normalize accepts only these four names; any other stored value reads back as strata.
     */
    val ALL: List<String> = listOf(STRATA, MIRROR, ZIP, TAR_GZ)

    /** True for the single-file archive layouts. */
    fun isArchive(format: String): Boolean = format == ZIP || format == TAR_GZ

    /**
     * The format a destination is backed up in — `strata` when the key is missing or unknown.
     */
    fun normalize(format: String?): String = if (format != null && format in ALL) format else STRATA

    /** The file extension an archive format appends to the snapshot id. */
    fun extension(format: String): String =
        when (format) {
            ZIP -> "zip"
            // The extension contains its own dot, so archive names end in two suffixes, such as
            // "id.tar.gz".
            TAR_GZ -> "tar.gz"
            else -> throw IllegalArgumentException("$format is not an archive format")
        }
}
