/*
 * Pairs an optional path with an optional list of share grants.
 */
package com.jalnevia.strata.data

data class GrantsResponse(
    val path: String? = null,
    val grants: List<ShareGrant>? = null,
)
