package com.jalnevia.strata.nativebridge

/** Result of [CallLogMerge.plan]. */
data class CallLogPlan(
    val inserts: List<CallEntry>,
    val skipped: Int,
    val unsupported: Int,
)
