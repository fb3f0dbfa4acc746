/*
 * Pairs a status string with an optional user, null by default.
 */
package com.jalnevia.strata.data

data class MeResponse(val status: String, val user: MeUser? = null)
