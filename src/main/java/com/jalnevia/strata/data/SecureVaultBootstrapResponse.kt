/*
 * Holds a status string and an optional vault map, null by default.
 */
package com.jalnevia.strata.data

data class SecureVaultBootstrapResponse(
    val status: String,
    val vault: Map<String, Any?>? = null,
)
