/*
 * Carries a required status string plus optional message, code and link details; password_required
 * defaults to false.
 */
package com.jalnevia.strata.data

data class ShareLinkResponse(
    val status: String,
    val message: String? = null,
    val code: String? = null,
    val token: String? = null,
    val id: String? = null,
    val link: String? = null,
    val expires_at: String? = null,
    val max_downloads: Int? = null,
    val password_required: Boolean = false,
    val label: String? = null
)
