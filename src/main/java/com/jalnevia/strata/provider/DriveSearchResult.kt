package com.jalnevia.strata.provider

/** One search hit: [name] is its full drive path; [owner] is null for the signed-in user's own files. */
data class DriveSearchResult(
    val name: String? = null,
    val is_dir: Boolean = false,
    val size: Long? = null,
    val updated: Double? = null,
    val owner: String? = null,
)
