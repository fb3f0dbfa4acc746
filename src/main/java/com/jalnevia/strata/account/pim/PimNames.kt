package com.jalnevia.strata.account.pim

import java.security.MessageDigest

/**
 * Names PIM resources from a UID.
 *
 * Distinct from [PimKeys], which is *content* dedup. A name never carries a path separator; names exceeding the
 * 200-character cap fall back to a SHA-256 of the UID.
 */
public object PimNames {

    private const val MAX = 200
    private val allowed = Regex("[A-Za-z0-9._@+=~-]")
    /**
     * The first character must be ASCII alphanumeric, and the length is 1 to 200.
     */
    private val valid = Regex("^[A-Za-z0-9][A-Za-z0-9._@+=~-]{0,199}$")

    /** A name is safe as a resource name: allowed characters only, never a separator. */
    public fun isValid(name: String): Boolean = valid.matches(name)

    /**
     * The resource name for a UID: the UID with any character outside `[A-Za-z0-9._@+=~-]`
     * replaced by `-` and leading/trailing `-`/`.` trimmed, plus the extension. UIDs that
     * normalize to empty, start with a non-ASCII-alphanumeric, or exceed the cap fall back
     * to the first 40 lowercase-hex characters of the SHA-256 of the UID.
     */
    public fun forUid(uid: String, extension: String): String {
        val suffix = ".$extension"
        // Trimming before mapping keeps outer whitespace from becoming dashes, e.g. " a/b " with
        // "vcf" gives "a-b.vcf".
        val cleaned = uid.trim()
            .map { if (allowed.matches(it.toString())) it else '-' }
            .joinToString("")
            .trim('-', '.')
        // Empty, non-ASCII-led or over-long names (suffix counted against MAX) fall back to the
        // first 40 hex characters of the untrimmed UID's SHA-256, so "x.ics" style names stay 44
        // characters.
        val base = cleaned
            .takeIf { it.isNotEmpty() && it.first().isLetterOrDigit() && it.first().code < 0x80 }
            ?.takeIf { it.length + suffix.length <= MAX }
            ?: sha256Hex(uid).take(40)
        return base + suffix
    }

    public fun sha256Hex(text: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(text.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
}
