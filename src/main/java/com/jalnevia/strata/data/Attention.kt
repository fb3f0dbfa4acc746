/*
 * Carries a device ID, a kind string, and an optional since timestamp and message key.
 */
package com.jalnevia.strata.data

data class Attention(val deviceId: String, val kind: String, val since: Long?, val messageKey: String?)
