package com.jalnevia.strata.provider

/** The on-disk shape of the offline index file. */
internal data class OfflineFile(
    val version: Int = 1,
    val files: Map<String, OfflineEntry>? = null,
)
