/*
 * Invite payload where vault id may be null, revision defaults to 0 and permissions to "read".
 */
package com.jalnevia.strata.data

data class SecureVaultInviteRequest(
    val vault_id: String? = null,
    val username: String,
    val wrapped_share_key: String,
    val manifest_revision: Int = 0,
    val permissions: String = "read",
)
