/*
 * Groups share-link limits; every field is nullable except folders_allowed, which defaults to
 * false when not supplied.
 */
package com.jalnevia.strata.data

data class LinkPolicy(
    val default_ttl_seconds: Long? = null,
    val min_ttl_seconds: Long? = null,
    val max_ttl_seconds: Long? = null,
    val max_downloads_cap: Int? = null,
    val password_min_length: Int? = null,
    val per_owner_max: Int? = null,
    val folders_allowed: Boolean = false,
    val presets: List<LinkPreset>? = null,
)
