package com.jalnevia.strata.backup

/** An entry rejected by the remote, with its reason code and the items reported missing. */
data class RejectedEntry(
    val path: String,
    val set: String,
    val code: String,
    val missing: List<String>,
)
