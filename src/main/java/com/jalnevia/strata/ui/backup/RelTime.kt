package com.jalnevia.strata.ui.backup

/** A relative time in plain ms. */
data class RelTime(val ms: Long)
