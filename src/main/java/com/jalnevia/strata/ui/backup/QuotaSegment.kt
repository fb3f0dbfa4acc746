package com.jalnevia.strata.ui.backup

/** A single segment of the quota split bar. */
data class QuotaSegment(val key: String, val bytes: Long, val fraction: Float)
