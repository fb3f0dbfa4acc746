/*
 * Error payload fields; mfa_required defaults to false and every other field to null.
 */
package com.jalnevia.strata.data

data class ErrorEnvelope(
    val status: String? = null,
    val code: String? = null,
    val message: String? = null,
    val mfa_required: Boolean = false,
)
