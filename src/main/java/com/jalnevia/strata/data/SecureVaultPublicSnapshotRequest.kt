/*
 * Carries a file name, MIME type, blob string and sha256 string, with an optional vault id.
 */
package com.jalnevia.strata.data

data class SecureVaultPublicSnapshotRequest(
    val vault_id: String? = null,
    val file_name: String,
    val mime_type: String,
    val blob: String,
    val sha256: String,
)
