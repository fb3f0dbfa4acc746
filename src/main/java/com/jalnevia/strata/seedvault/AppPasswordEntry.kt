package com.jalnevia.strata.seedvault

/**
 * Metadata-only view of app passwords for list display. Never contains the
 * secret.
 */
data class AppPasswordEntry(
    val id: String,
    val scope: String,
    val deviceName: String,
    val createdAt: String?,
    val lastUsedAt: String?,
    val lastWriteAt: String?,
)
