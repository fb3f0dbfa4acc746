package com.jalnevia.strata.seedvault

/**
 * The Seedvault account status as reported by the server.
 */
data class SeedvaultStatus(
    val url: String,
    /** Rendered because the user has to type it. */
    val username: String,
    val files: Long,
    val bytes: Long,
    /** ISO-8601 timestamp, or null if nothing has been written yet. */
    val lastWriteAt: String?,
    val appPasswords: List<AppPasswordEntry>,
)
