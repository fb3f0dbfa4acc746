/*
 * Holds a signed-in user's server, tokens, provider and identity for persisting and switching
 * accounts.
 */
package com.jalnevia.strata.data

data class SessionBundle(
    val baseUrl: String,
    val accessToken: String,
    val refreshToken: String?,
    val provider: String,
    val username: String,
    val displayUsername: String?,
    val accountId: String? = null
)
