/*
 * Holds one ledger record with a list of superseded strings and a latest value, both defaulting to
 * empty.
 */
package com.jalnevia.strata.provider

internal data class LedgerEntry(
    val superseded: List<String> = emptyList(),
    val latest: String = "",
)
