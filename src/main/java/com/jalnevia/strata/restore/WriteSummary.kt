package com.jalnevia.strata.restore

/** What writing restored rows into a phone provider did: rows [added], and rows [skipped] as already there. */
data class WriteSummary(val added: Int, val skipped: Int)
