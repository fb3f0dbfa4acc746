/*
 * Only username is required; key_available defaults to true, the rest to null.
 */
package com.jalnevia.strata.data

data class MeUser(
    val username: String,
    val display_username: String? = null,
    val role: String? = null,
    val provider: String? = null,
    val quota: QuotaInfo? = null,
    val key_available: Boolean = true,
)
