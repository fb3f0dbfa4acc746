/*
 * Carries a required status string plus optional message, code and action fields.
 */
package com.jalnevia.strata.data

data class BasicStatusResponse(val status: String, val message: String? = null, val code: String? = null, val action: String? = null)
