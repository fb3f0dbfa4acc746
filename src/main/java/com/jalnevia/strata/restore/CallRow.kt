package com.jalnevia.strata.restore

/** One call of a call archive as the archive viewer lists it. */
data class CallRow(
    val number: String,
    val name: String?,
    val dateMs: Long,
    val durationS: Long,
    val kind: CallKind,
)
