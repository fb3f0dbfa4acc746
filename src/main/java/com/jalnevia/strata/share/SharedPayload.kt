package com.jalnevia.strata.share

/**
 * What the user shared into Strata: file URIs, text, or both.
 *
 * Fields are plain strings so this has no Android dependency.
 */
data class SharedPayload(
    /** Content URIs (as strings) of the files to import; empty for text-only shares. */
    val uris: List<String>,
    /** Plain text the user shared, e.g. a URL or a note. */
    val text: String?,
    /** Optional subject/title hint some apps send. */
    val subject: String?,
) {
    /**
     * Whitespace-only text counts as nothing shared.
     */
    val isEmpty: Boolean get() = uris.isEmpty() && text.isNullOrBlank()

    val count: Int
        get() = when {
            // Files take precedence, so text sent alongside URIs adds nothing to the count.
            uris.isNotEmpty() -> uris.size
            !text.isNullOrBlank() -> 1
            else -> 0
        }
}
