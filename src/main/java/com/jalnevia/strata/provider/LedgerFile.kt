/*
 * Top-level ledger with a version defaulting to 1 and an optional map of entries keyed by path.
 */
package com.jalnevia.strata.provider

internal data class LedgerFile(
    val version: Int = 1,
    val paths: Map<String, LedgerEntry>? = null,
)
