package com.jalnevia.strata.data

/** Block batch response: the hashes the server stored vs. those already held. */
data class BlockBatchResponse(
    val stored: List<String>? = null,
    val existing: List<String>? = null,
)
