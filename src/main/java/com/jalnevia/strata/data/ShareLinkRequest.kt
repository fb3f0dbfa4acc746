/*
 * Pairs a required path and ttl_seconds with optional max_downloads, password and label.
 */
package com.jalnevia.strata.data

data class ShareLinkRequest(
    val path: String,
    val ttl_seconds: Long,
    val max_downloads: Int? = null,
    val password: String? = null,
    val label: String? = null
)
