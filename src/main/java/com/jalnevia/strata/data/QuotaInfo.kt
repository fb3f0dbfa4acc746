/*
 * Holds used and limit counts as Longs, both zero by default.
 */
package com.jalnevia.strata.data

data class QuotaInfo(val used: Long = 0, val limit: Long = 0)
