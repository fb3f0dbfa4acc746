/*
 * Holds a status plus an optional list of invite maps, null by default.
 */
package com.jalnevia.strata.data

data class SecureVaultInviteListResponse(
    val status: String,
    val invites: List<Map<String, Any?>>? = null,
)
