/*
 * Requires username, password and provider; the five remaining login fields are optional and
 * default to null.
 */
package com.jalnevia.strata.data

data class LoginRequest(
    val username: String,
    val password: String,
    val provider: String,
    val runic_mode: String? = null,
    val token: String? = null,
    val backup_code: String? = null,
    val authority_override: String? = null,
    val central_access_token: String? = null,
)
