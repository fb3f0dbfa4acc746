package com.jalnevia.strata.provider

/**
 * MIME types of drive files. The platform table is handed in by the callers
 * (MimeTypeMap's two lookups), so the rules here stay plain.
 */
object DriveMime {
    private const val UNKNOWN = "application/octet-stream"

    /** The MIME type of [name] by its lower-case extension; octet-stream when there is none or it is unknown. */
    fun forName(name: String, extToMime: (String) -> String?): String =
        name.substringAfterLast('.', "").lowercase().takeIf { it.isNotEmpty() }?.let(extToMime) ?: UNKNOWN

    /** The extension (without the dot) for [mime], or null when it has none. */
    fun extensionFor(mime: String, mimeToExt: (String) -> String?): String? =
        mimeToExt(mime.lowercase())?.takeIf { it.isNotEmpty() }

    fun isImage(mime: String): Boolean = mime.startsWith("image/")
}
