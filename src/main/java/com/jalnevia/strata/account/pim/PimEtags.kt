package com.jalnevia.strata.account.pim

/**
 * ETag helpers. An object etag is the SHA-256 hex of its body. Client precondition
 * values may be quoted or weak; compare [bare] forms only.
 */
object PimEtags {
    /**
     * Computed from the body alone; compare client precondition values against it only after
     * bare().
     */
    fun of(body: String): String = PimNames.sha256Hex(body)

    /** Normalize a client precondition to the bare token, or null when absent or empty. */
    fun bare(value: String?): String? =
        value?.trim()?.removePrefix("W/")?.trim('"')?.ifEmpty { null }
}
