/*
 * Groups a path, username and permission, with an optional lifetime in seconds and a note.
 */
package com.jalnevia.strata.data

data class ShareUserRequest(
    val path: String,
    val username: String,
    val permission: String,
    val ttl_seconds: Long? = null,
    val note: String? = null
)
