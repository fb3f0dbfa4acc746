/*
 * Request payload that carries a single refresh_token string.
 */
package com.jalnevia.strata.data

data class RefreshRequest(val refresh_token: String)
