package com.jalnevia.strata.ui.backup

/** A point in time in milliseconds. Carries a value, not a preformatted string. */
data class DateTime(val ms: Long)
