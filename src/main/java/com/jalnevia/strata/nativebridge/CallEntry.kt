package com.jalnevia.strata.nativebridge

/** One call-log row shaped like `CallLog.Calls`. */
data class CallEntry(
    val number: String,
    /** Epoch milliseconds — the exact value written to `date`. */
    val dateMs: Long,
    val durationS: Long,
    val type: Int,
    val name: String?,
)
