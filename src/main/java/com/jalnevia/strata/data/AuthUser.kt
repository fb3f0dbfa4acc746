/*
 * User record in which only username is required and the rest default to null.
 */
package com.jalnevia.strata.data

data class AuthUser(
    val username: String,
    val display_username: String? = null,
    val role: String? = null,
    val provider: String? = null,
    val quota: QuotaInfo? = null,
)
