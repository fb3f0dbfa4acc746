package com.jalnevia.strata.backup

data class EntriesResult(
    val rejected: List<RejectedEntry>,
    val replayed: Boolean = false,
)
