/*
 * Wraps a nullable list of ShareLink entries and an optional contract_version number.
 */
package com.jalnevia.strata.data

data class ShareLinksResponse(
    val links: List<ShareLink>? = null,
    val contract_version: Int? = null
)
