/*
 * Holds an optional schema, a generated value and client releases keyed by string; each defaults
 * to null.
 */
package com.jalnevia.strata.data

data class DownloadsManifest(
    val schema: String? = null,
    val generated: String? = null,
    val clients: Map<String, ClientRelease>? = null,
)
