package com.jalnevia.strata.data

/** The user's share policy bounds. */
data class UserSharePolicy(
    val permissions: List<String>? = null,
    val max_ttl_seconds: Long? = null,
    val no_expiry_allowed: Boolean = true,
)
