/*
 * Wraps a nullable list of SharedItem entries that defaults to null, not to an empty list.
 */
package com.jalnevia.strata.data

data class SharedListResponse(
    val shared: List<SharedItem>? = null
)
