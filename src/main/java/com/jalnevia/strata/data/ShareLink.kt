/*
 * Describes one share link where only id is required; downloads defaults to zero, and
 * password_required and legacy default to false.
 */
package com.jalnevia.strata.data

data class ShareLink(
    val id: String,
    val path: String? = null,
    val filename: String? = null,
    val label: String? = null,
    val created: String? = null,
    val expires_at: String? = null,
    val max_downloads: Int? = null,
    val downloads: Int = 0,
    val password_required: Boolean = false,
    val state: String? = null,
    val token: String? = null,
    val link: String? = null,
    val legacy: Boolean = false
)
