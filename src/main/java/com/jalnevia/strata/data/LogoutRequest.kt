/*
 * Carries optional access and refresh tokens, each defaulting to null.
 */
package com.jalnevia.strata.data

data class LogoutRequest(
    val access_token: String? = null,
    val refresh_token: String? = null,
)
