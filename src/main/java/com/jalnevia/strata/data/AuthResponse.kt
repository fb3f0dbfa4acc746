/*
 * Authentication reply with a required status, where every other field defaults to null when
 * absent.
 */
package com.jalnevia.strata.data

data class AuthResponse(
    val status: String,
    val message: String? = null,
    val token: String? = null,
    val access_token: String? = null,
    val refresh_token: String? = null,
    val provider: String? = null,
    val user: AuthUser? = null,
    val account_id: String? = null,
)
