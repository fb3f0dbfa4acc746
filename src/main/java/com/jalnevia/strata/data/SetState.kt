package com.jalnevia.strata.data

/** A set's recorded file and byte counts plus its last success and error. */
data class SetState(
    val name: String,
    val label: String?,
    val files: Long,
    val bytes: Long,
    val lastSuccessAt: Long?,
    val lastErrorCode: String?,
    val lastErrorMessage: String?,
)
