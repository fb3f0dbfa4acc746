package com.jalnevia.strata.data

/** Response body of a backup commit. */
data class CommitResponse(
    val status: String? = null,
    val path: String? = null,
    val version: String? = null,
)
