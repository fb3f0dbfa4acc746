package com.jalnevia.strata.data

/**
 * id defaults to 0; operation, payload and status must always be supplied.
 */
data class QueuedOperationEntity(
    val id: Long = 0,
    val operation: String,
    val payload: String,
    val status: String,
)
