package com.jalnevia.strata.restore

/** One archived message. */
data class ArchivedMessage(
    val address: String,
    val dateMs: Long,
    val body: String,
    val outgoing: Boolean,
    val subject: String?,
)
