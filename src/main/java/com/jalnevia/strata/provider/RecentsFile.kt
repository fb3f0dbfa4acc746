/*
 * JSON layout RecentsStore reads and writes; missing entries load as empty.
 */
package com.jalnevia.strata.provider

/**
 * Loading never checks version; saving always writes the default.
 */
internal data class RecentsFile(
    val version: Int = 1,
    val entries: List<RecentEntry>? = null,
)
