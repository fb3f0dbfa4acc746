/*
 * Holds a status and one optional invite as a map, null by default.
 */
package com.jalnevia.strata.data

data class SecureVaultInviteResponse(
    val status: String,
    val invite: Map<String, Any?>? = null,
)
