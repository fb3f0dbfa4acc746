/*
 * Holds one share grant for a username; every other field is optional and defaults to null.
 */
package com.jalnevia.strata.data

data class ShareGrant(
    val username: String,
    val permission: String? = null,
    val shared_at: String? = null,
    val expires_at: String? = null,
    val note: String? = null,
    val state: String? = null
)
