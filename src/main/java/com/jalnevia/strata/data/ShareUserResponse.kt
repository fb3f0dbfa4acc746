/*
 * Holds a required status string, while permission, message and code default to null.
 */
package com.jalnevia.strata.data

data class ShareUserResponse(
    val status: String,
    val permission: String? = null,
    val message: String? = null,
    val code: String? = null
)
