/*
 * Holds a status string and an optional snapshot map that is null by default.
 */
package com.jalnevia.strata.data

data class SecureVaultPublicSnapshotResponse(
    val status: String,
    val snapshot: Map<String, Any>? = null,
)
