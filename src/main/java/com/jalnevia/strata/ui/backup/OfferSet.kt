/*
 * Pairs a name and label with a file count and byte total.
 */
package com.jalnevia.strata.ui.backup

data class OfferSet(val name: String, val label: String, val files: Long, val bytes: Long)
